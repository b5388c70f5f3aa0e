package org.zalvotix.libreencrypt.app

import java.security.SecureRandom

/**
 * Draw a fresh 24-character vault password from an alphabet without look-alike
 * characters, using [random].
 */
fun newVaultPassword(random: SecureRandom = SecureRandom()): String {
    val alphabet = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    return CharArray(24) { alphabet[random.nextInt(alphabet.length)] }.concatToString()
}
