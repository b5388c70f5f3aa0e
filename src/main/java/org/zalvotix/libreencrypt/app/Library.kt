/*
 * Keeps the vaults and accounts in two in-memory lists that are read once from a JSON file when
 * the object is built and written back whole after each change. Public reads and changes lock on
 * the instance, so a change and its save happen together. Account passwords and vault secrets go
 * to `secrets` under "account-<id>" and "vault-<id>" keys, never into the file. Each save writes a
 * ".new" file and renames it over the saved one.
 */
package org.zalvotix.libreencrypt.app

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.util.UUID

// Keeps the list of vaults and accounts on the phone.
//
// `file`     is where the list is saved
// `secrets`  holds the account passwords and the vault secrets
// `defaults` are the settings used when the file has none
class Library @JvmOverloads constructor(
    private val file: File,
    private val secrets: Secrets,
    private val defaults: Settings = Settings()
) {

    private val vaultList = ArrayList<SavedVault>()
    private val accountList = ArrayList<Account>()

    /**
     * Returns a copy, so callers can iterate it after the lock is released.
     */
    val vaults get() = synchronized(this) { vaultList.toList() }
    fun vault(id: String) = synchronized(this) { vaultList.find { it.id == id } }

    val accounts get() = synchronized(this) { accountList.toList() }
    fun account(id: String) = synchronized(this) { accountList.find { it.id == id } }
    fun password(account: Account) = synchronized(this) { secrets.get("account-${account.id}") }

    // A saved account with the same root (or one of the other roots) and the same user,
    // or the same non-empty name, is replaced and keeps its id.
    fun addAccount(signedIn: SignedIn) = synchronized(this) {
        // Roots match across both lists: a saved account with root A and other roots [B] matches a
        // sign-in to root B by the same user.
        val found = accountList.find {
            (it.root == signedIn.root ||
                    signedIn.otherRoots.contains(it.root) ||
                    it.otherRoots.contains(signedIn.root)) &&
                    (it.user == signedIn.user || signedIn.name.isNotEmpty() && it.name == signedIn.name)
        }
        val account = Account(
            found?.id ?: UUID.randomUUID().toString(),
            signedIn.server,
            signedIn.root,
            signedIn.user,
            signedIn.name,
            signedIn.pin,
            signedIn.apps,
            signedIn.otherRoots
        )
        // The password is stored under the kept or new id, so a replaced account's secret is
        // overwritten rather than left behind.
        secrets.put("account-${account.id}", signedIn.password)
        // The old entry is removed and the new one appended, so a replaced account moves to the
        // end of the list.
        accountList.removeAll { it.id == account.id }
        accountList.add(account)
        save()
        account
    }

    fun addVault(name: String, account: String?, path: String): SavedVault = synchronized(this) {
        // An existing vault with the same account and path is returned as it is, without saving,
        // and the given name is ignored; a null account matches only another null account.
        vaultList.find { it.account == account && it.path == path }?.let { return it }
        val vault = SavedVault(
            UUID.randomUUID().toString(),
            name,
            account,
            path
        )
        vaultList.add(vault)
        save()
        vault
    }
    fun update(vault: SavedVault): Unit = synchronized(this) {
        val i = vaultList.indexOfFirst { it.id == vault.id }
        if (i < 0) return // Silently skip; vault doesn't exist
        vaultList[i] = vault
        save()
    }
    fun remove(vaultId: String) = synchronized(this) {
        vaultList.removeAll { it.id == vaultId }
        secrets.remove("vault-$vaultId")
        // Any account that no vault points to is dropped here with its password, including one
        // added by addAccount that never got a vault.
        val used = vaultList.mapNotNull { it.account }.toSet()
        accountList.filter { !used.contains(it.id) }.forEach { secrets.remove("account-${it.id}") }
        accountList.removeAll { !used.contains(it.id) }
        save()
    }

    var settings = defaults
        private set
    /**
     * The callback runs after the save and still holds the lock.
     */
    fun change(settings: Settings) = synchronized(this) { this.settings = settings; save(); settingsChanged() }
    /**
     * Volatile, so a callback set from one thread is seen when change runs on another.
     */
    @Volatile
    var settingsChanged = {}

    /**
     * This block comes after the field initializers, so the lists and `settings` already exist
     * when load fills them.
     */
    init {
        load()
    }

    private fun load() {
        if (!file.isFile) return // Nothing saved yet
        val json = try {
            JsonParser.parseString(file.readText()).asJsonObject
        } catch (e: RuntimeException) { // Move damaged copy aside, keep running
            file.copyTo(File("${file.path}.damaged"), overwrite = true)
            return
        }

        // An entry that lacks id, server, root or user is skipped through continue; name and pin
        // default to empty.
        val accounts = json.getAsJsonArray("accounts") ?: JsonArray()
        for (element in accounts) {
            val a = element.asJsonObject
            accountList.add(
                Account(
                    a.text("id") ?: continue,
                    a.text("server") ?: continue,
                    a.text("root") ?: continue,
                    a.text("user") ?: continue,
                    a.text("name") ?: "",
                    a.text("pin") ?: "",
                    (a.getAsJsonArray("apps") ?: JsonArray()).mapNotNull { first ->
                        val f = first.asJsonObject
                        // An app without a title or address is dropped; its vpn value may be null.
                        FileApp(
                            f.text("title") ?: return@mapNotNull null,
                            f.text("address") ?: return@mapNotNull null,
                            f.text("vpn")
                        )
                    },
                    (a.getAsJsonArray("otherRoots") ?: JsonArray()).map {
                        it.asString
                    }
                )
            )
        }

        val vaults = json.getAsJsonArray("vaults") ?: JsonArray()
        for (element in vaults) {
            val v = element.asJsonObject
            vaultList.add(
                SavedVault(
                    v.text("id") ?: continue,
                    v.text("name") ?: continue,
                    v.text("account"),
                    v.text("path") ?: continue,
                    v.text("vaultId") ?: "",
                    v["inKeeper"]?.asBoolean ?: false
                )
            )
        }

        // Each setting falls back to its default on its own, so a file with only lockAfter keeps
        // the default lockOnScreenOff.
        settings = Settings(
            json["lockAfter"]?.asInt ?: defaults.lockAfter,
            json["lockOnScreenOff"]?.asBoolean ?: defaults.lockOnScreenOff
        )
    }

    /**
     * A missing key and an explicit JSON null both give null.
     */
    private fun JsonObject.text(name: String): String? {
        val value = get(name)
        return if (value == null || value.isJsonNull) null else value.asString
    }

    private fun save() {
        val json = JsonObject()

        val accountArray = JsonArray()
        for (a in accountList) {
            val o = JsonObject()
            o.addProperty("id", a.id)
            o.addProperty("server", a.server)
            o.addProperty("root", a.root)
            o.addProperty("user", a.user)
            o.addProperty("name", a.name)
            o.addProperty("pin", a.pin)
            val apps = JsonArray()
            for (f in a.apps) {
                val x = JsonObject()
                x.addProperty("title", f.title)
                x.addProperty("address", f.address)
                x.addProperty("vpn", f.vpnAddress)
                apps.add(x)
            }
            o.add("apps", apps)
            val other = JsonArray()
            for (r in a.otherRoots) {
                other.add(r)
            }
            o.add("otherRoots", other)
            accountArray.add(o)
        }
        json.add("accounts", accountArray)

        val vaultArray = JsonArray()
        for (v in vaultList) {
            val o = JsonObject()
            o.addProperty("id", v.id)
            o.addProperty("name", v.name)
            // A null account is written as JSON null, which text reads back as null.
            o.addProperty("account", v.account)
            o.addProperty("path", v.path)
            o.addProperty("vaultId", v.vaultId)
            o.addProperty("inKeeper", v.inKeeper)
            vaultArray.add(o)
        }
        json.add("vaults", vaultArray)

        json.addProperty("lockAfter", settings.lockAfter)
        json.addProperty("lockOnScreenOff", settings.lockOnScreenOff)

        file.parentFile?.mkdirs()
        // The full content goes to the side file first, so the saved file is only replaced by a
        // finished copy.
        val tmp = File("${file.path}.new")
        tmp.writeText(json.toString())
        // On failure the in-memory lists have already changed, and the error reaches the caller of
        // the change.
        if (!tmp.renameTo(file)) throw IOException("the list of vaults could not be saved")
    }
}
