/*
 * Holds one account's identity and the file apps reached through it; label derives a short display
 * string from its fields.
 */
package org.zalvotix.libreencrypt.app

/** One signed-in account, and the file apps that live on it. */
data class Account(
    val id: String,
    val server: String,
    val root: String,
    val user: String,
    val name: String = "",
    val pin: String = "",
    val apps: List<FileApp> = emptyList(),
    /** Other roots this account is known under. Listed only so we can recognise
     *  FileApps that live on it. */
    val otherRoots: List<String> = emptyList(),
) {
    val label: String
        get() = (name.ifEmpty { user }) + " · " + server.substringAfter("://").substringBefore('/')
}
