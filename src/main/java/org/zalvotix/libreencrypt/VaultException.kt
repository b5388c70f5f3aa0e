/*
 * Names vault-level failures as IOException subclasses kept apart from StorageException. Each
 * carries a fixed message, except Unsupported and Damaged, which take their own text.
 */
package org.zalvotix.libreencrypt

import java.io.IOException

/**
 * What can go wrong with a vault, apart from the store it lives in.
 */
sealed class VaultException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {

    /** The folder is not a vault. */
    class NotAVault : VaultException("this folder isn't a vault")

    /** The vault is in an older format that has to be updated first. */
    class TooOld : VaultException("open it once in Cryptomator to update it")

    /** Something about the vault or the file is written in a form it cannot be read in. */
    class Unsupported(what: String) : VaultException(what)

    /** The password does not open the vault. */
    class WrongPassword(cause: Throwable? = null) : VaultException("wrong password", cause)

    /** Signs that something is tampered with, or broken. */
    class Damaged(what: String, cause: Throwable? = null) : VaultException(what, cause)

    /**
     * Vault counterparts of StorageException.Exists, NotFound and Changed, carrying no cause.
     */
    class Exists : VaultException("that name is already used")

    class NotFound : VaultException("no such file or folder")

    class Changed : VaultException("changed by someone else")

    class NotAFolder : VaultException("that isn't a folder")

    class IsAFolder : VaultException("that is a folder")

    class IntoItself : VaultException("a folder can't go inside itself")

    class BadName : VaultException("that name can't be used")
}
