package org.zalvotix.libreencrypt

import com.google.common.io.BaseEncoding
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.text.Normalizer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.cryptomator.cryptolib.api.CryptorProvider
import org.cryptomator.cryptolib.api.InvalidPassphraseException
import org.cryptomator.cryptolib.api.Masterkey
import org.cryptomator.cryptolib.common.MasterkeyFileAccess

/**
 * A vault's two small files: the settings file ([CONFIG]) and the key file
 * ([MASTERKEY]), read, checked and written here.
 */
object VaultFiles {
    const val MASTERKEY = "masterkey.cryptomator"
    const val CONFIG = "vault.cryptomator"
    const val FORMAT = 8
    const val THRESHOLD = 220

    private const val LIMIT = 65536
    private const val MASTERKEY_VERSION = 999

    // vault.cryptomator is JWT-shaped: base64url(header) . base64url(claims)
    // . base64url(hmac). A key id with this scheme names a key file beside
    // the settings file; anything else is a service unlocking the vault.
    private const val KEY_ID_SCHEME = "masterkeyfile:"

    private val url = BaseEncoding.base64Url().omitPadding()

    /** A password vault's unlocked keys and its remaining settings. */
    class Unlocked(val config: Config, val masterkey: Masterkey)

    class Config(
        val id: String,
        val scheme: CryptorProvider.Scheme,
        val shorteningThreshold: Int,
    )

    /** The id vault.cryptomator claims, read without the password or the key; null if it can't be read. */
    fun statedId(storage: Storage, base: String): String? = try {
        val text = storage.readSmall(joinPath(base, CONFIG), LIMIT).toString(Charsets.US_ASCII)
        text.trim().split('.').let { if (it.size == 3) string(json(decode(it[1])), "jti") else null }
    } catch (_: Exception) {
        null
    }

    /**
     * scrypt needs about 128·n·r bytes, and the key file chooses n and r.
     * Anything above a fixed ceiling is refused before the key is derived.
     */
    @Throws(VaultException.Damaged::class, VaultException.Unsupported::class)
    private fun refuseCostly(keyFile: ByteArray) {
        val key = json(keyFile)
        val cost = integer(key, "scryptCostParam")
        val block = integer(key, "scryptBlockSize")
        val bytes = 128L * cost * block
        if (cost < 2 || cost and (cost - 1) != 0 || block < 1 || bytes > 256L shl 20) {
            throw VaultException.Unsupported("this vault's key file asks for more memory than this app allows")
        }
    }

    /**
     * Unlock a vault whose key file is protected by a password.
     *
     * A vault unlocked by a service is a [VaultException.Unsupported] rather
     * than a wrong password.
     */
    fun unlock(
        storage: Storage,
        base: String,
        password: CharSequence,
        random: SecureRandom,
    ): Unlocked {
        val configFile = joinPath(base, CONFIG)
        if (storage.stat(configFile)?.isDirectory != false) {
            // No settings file but a masterkey.cryptomator means a vault of
            // an older format.
            return if (storage.stat(joinPath(base, MASTERKEY))?.isDirectory == false) {
                throw VaultException.TooOld()
            } else {
                throw VaultException.NotAVault()
            }
        }
        val config = storage.readSmall(configFile, LIMIT).toString(Charsets.US_ASCII).trim()
        val parts = config.split('.')
        if (parts.size != 3) throw VaultException.Damaged("the vault's settings file is damaged")

        val kid = string(json(decode(parts[0])), "kid")
        if (!kid.startsWith(KEY_ID_SCHEME)) {
            throw VaultException.Unsupported("this vault is unlocked by a service, not by a password")
        }
        // Only a key file beside the settings file is read; a name that
        // leaves the vault's folder is refused.
        val masterkeyName = kid.removePrefix(KEY_ID_SCHEME)
        if (masterkeyName.isEmpty() || '/' in masterkeyName || '\\' in masterkeyName ||
            masterkeyName == "." || masterkeyName == ".."
        ) {
            throw VaultException.Unsupported("this vault keeps its key file somewhere else")
        }
        val masterkeyFile = joinPath(base, masterkeyName)
        if (storage.stat(masterkeyFile)?.isDirectory != false) {
            throw VaultException.Damaged("the vault's key file is missing")
        }

        val file = storage.readSmall(masterkeyFile, LIMIT)
        refuseCostly(file)
        val masterkey = try {
            MasterkeyFileAccess(ByteArray(0), random).load(file.inputStream(), nfc(password))
        } catch (e: InvalidPassphraseException) {
            throw VaultException.WrongPassword(e)
        } catch (e: OutOfMemoryError) {
            throw VaultException.Unsupported("this vault's key file asks for more memory than this app allows")
        } catch (e: Exception) {
            // Any other failure to load the key file counts as damage.
            throw VaultException.Damaged("the vault's key file is damaged", e)
        }

        try {
            val algorithm = when (string(json(decode(parts[0])), "alg")) {
                "HS256" -> "HmacSHA256"
                "HS384" -> "HmacSHA384"
                "HS512" -> "HmacSHA512"
                else -> throw VaultException.Damaged("the vault's settings are not signed as they should be")
            }
            val signature = sign(algorithm, masterkey, "${parts[0]}.${parts[1]}")
            if (!MessageDigest.isEqual(signature, decode(parts[2]))) {
                throw VaultException.Damaged("the vault's settings do not belong to its key")
            }

            val header = json(decode(parts[1]))
            val format = integer(header, "format")
            if (format < FORMAT) throw VaultException.TooOld()
            if (format > FORMAT) throw VaultException.Unsupported("this vault is newer than this app")

            val scheme = when (string(header, "cipherCombo")) {
                "SIV_GCM" -> CryptorProvider.Scheme.SIV_GCM
                "SIV_CTRMAC" -> CryptorProvider.Scheme.SIV_CTRMAC
                else -> throw VaultException.Unsupported("this vault uses a cipher this app doesn't know")
            }
            // Thresholds outside 36..220 are refused rather than clamped.
            val threshold = integer(header, "shorteningThreshold")
            if (threshold !in 36..220) {
                throw VaultException.Unsupported("this vault shortens names in a way this app doesn't know")
            }
            return Unlocked(Config(string(header, "jti"), scheme, threshold), masterkey)
        } catch (t: Throwable) {
            masterkey.destroy()
            throw t
        }
    }

    /**
     * Write a new vault's key file and signed settings file. Neither file
     * may exist yet.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun create(
        storage: Storage,
        base: String,
        password: CharSequence,
        masterkey: Masterkey,
        random: SecureRandom,
        id: String = UUID.randomUUID().toString(),
    ): Config {
        val stream = ByteArrayOutputStream()
        MasterkeyFileAccess(ByteArray(0), random).persist(masterkey, stream, nfc(password), MASTERKEY_VERSION)
        val keyFile = stream.toByteArray()
        storage.write(joinPath(base, MASTERKEY), Expect.Absent) { it.write(keyFile) }

        val config = Config(id, CryptorProvider.Scheme.SIV_GCM, THRESHOLD)
        val header = JsonObject().apply {
            addProperty("kid", KEY_ID_SCHEME + MASTERKEY)
            addProperty("typ", "JWT")
            addProperty("alg", "HS256")
        }
        val claims = JsonObject().apply {
            addProperty("jti", config.id)
            addProperty("format", FORMAT)
            addProperty("cipherCombo", "SIV_GCM")
            addProperty("shorteningThreshold", THRESHOLD)
        }
        val unsigned = url.encode(header.toString().toByteArray(Charsets.UTF_8)) + "." +
            url.encode(claims.toString().toByteArray(Charsets.UTF_8))
        val signed = unsigned + "." + url.encode(sign("HmacSHA256", masterkey, unsigned))
        storage.write(joinPath(base, CONFIG), Expect.Absent) { it.write(signed.toByteArray(Charsets.US_ASCII)) }
        return config
    }

    /**
     * Copy each of the vault's two files beside itself, named after the
     * start of its SHA-256, unless that copy already exists.
     */
    fun backUp(storage: Storage, base: String) {
        for (name in listOf(CONFIG, MASTERKEY)) {
            try {
                val bytes = storage.readSmall(joinPath(base, name), LIMIT)
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                val copy = joinPath(base, "$name." + BaseEncoding.base16().encode(digest, 0, 4) + "")
                if (storage.stat(copy) == null) {
                    storage.write(copy, Expect.Absent) { it.write(bytes) }
                }
            } catch (_: IOException) {
                // A file that can't be read or copied is left without a backup.
            }
        }
    }

    /** HMAC of [text] under a copy of the masterkey, which is destroyed afterwards. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun sign(algorithm: String, masterkey: Masterkey, text: String): ByteArray =
        masterkey.copy().use { secret ->
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(secret.encoded, algorithm))
            mac.doFinal(text.toByteArray(Charsets.US_ASCII))
        }

    @Throws(VaultException.Damaged::class)
    private fun decode(text: String): ByteArray = try {
        BaseEncoding.base64Url().decode(text)
    } catch (e: IllegalArgumentException) {
        throw VaultException.Damaged("the vault's settings file is damaged", e)
    }

    // A parse failure on any of these files means the vault is damaged.
    @Throws(VaultException.Damaged::class)
    private fun json(bytes: ByteArray): JsonObject = try {
        JsonParser.parseString(bytes.toString(Charsets.UTF_8)).asJsonObject
    } catch (e: RuntimeException) {
        throw VaultException.Damaged("a vault file is damaged", e)
    }

    @Throws(VaultException.Damaged::class)
    private fun string(obj: JsonObject, key: String): String =
        obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            ?: throw VaultException.Damaged("a vault file lacks \"$key\"")

    @Throws(VaultException.Damaged::class)
    private fun integer(obj: JsonObject, key: String): Int =
        obj[key]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt
            ?: throw VaultException.Damaged("a vault file lacks \"$key\"")

    // Passwords are normalized to NFC, so the same password in another
    // composition unlocks the same vault.
    fun nfc(text: CharSequence): CharSequence =
        if (Normalizer.isNormalized(text, Normalizer.Form.NFC)) text
        else Normalizer.normalize(text, Normalizer.Form.NFC)
}
