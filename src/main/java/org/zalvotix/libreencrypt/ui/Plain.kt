/*
 * Turns exceptions into short sentences for the user, and byte counts into readable sizes. The
 * `when` in `plain` takes the first matching branch, so each VaultException or StorageException
 * subtype must stay above its parent's catch-all. UnknownHostException, ConnectException,
 * SocketTimeoutException and SSLException are all IOException subclasses, so they must also come
 * before the IOException branch, or their own messages would never be shown.
 */
package org.zalvotix.libreencrypt.ui

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import org.zalvotix.libreencrypt.StorageException
import org.zalvotix.libreencrypt.VaultException

/* Say what broke, in one short plain sentence. */
fun plain(e: Throwable): String = when (e) {

    is VaultException.WrongPassword -> "Wrong password"
    is VaultException.NotAVault -> "This folder isn't a vault"
    is VaultException.TooOld -> "Open it once in Cryptomator to update it"
    is VaultException.Exists -> "That name is already used"
    is VaultException.BadName -> "That name can't be used"
    is VaultException.NotFound -> "It isn't there any more"
    is VaultException.IntoItself -> "A folder can't go inside itself"
    is VaultException -> e.message?.replaceFirstChar { it.uppercase() }.orEmpty()

    is StorageException.SignIn -> "Sign in to the server again"
    is StorageException.Refused -> "You may only read here"
    is StorageException.Full -> "There's no space left"
    is StorageException.NotFound -> "It isn't there any more"
    is StorageException.Busy -> "Someone else is saving this. Try again in a minute"
    is StorageException.Changed -> "It was changed meanwhile. Try again"
    is StorageException -> "That didn't work"

    is UnknownHostException, is ConnectException, is SocketTimeoutException -> "Can't reach your server"
    is SSLException -> "The server's certificate isn't accepted"
    is IllegalStateException -> "The vault is locked"
    /* Only messages already written as a sentence for the user are shown. */
    is IOException -> e.message
        ?.takeIf { it.startsWith("that ") || it.startsWith("the ") || it.startsWith("there ") }
        ?.replaceFirstChar { it.uppercase() }
        ?: "Can't reach it just now"

    else -> "That didn't work"
}

/* How big, written ordinarily. */
fun sizeWords(bytes: Long): String = when {
    // A negative count is shown as "damaged" instead of a number.
    bytes < 0 -> "damaged"
    bytes < 1024 -> "$bytes bytes"
    // Integer division truncates, so 1536 bytes shows as "1 KB" and this branch never goes past
    // "1023 KB".
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    // One decimal is kept, so 1572864 bytes gives "1.5 MB". String.format uses the default locale,
    // so the separator may be a comma.
    bytes < 1024L * 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024))
    else -> String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024))
}
