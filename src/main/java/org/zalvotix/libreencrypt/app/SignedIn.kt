package org.zalvotix.libreencrypt.app

/**
 * A finished sign-in: the folder root, the server, and the login to use there.
 */
class SignedIn(
    val root: String,
    val server: String,
    val user: String,
    val password: String,
    val name: String = "",
    val pin: String = "",
    val apps: List<FileApp> = emptyList(),
    /** The same folder under the app's other addresses. */
    val otherRoots: List<String> = emptyList(),
)
