package org.zalvotix.libreencrypt

import java.io.IOException

/**
 * What can go wrong in a [Storage], in the store's own terms.
 */
sealed class StorageException(
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {

    /** Nothing is there. */
    class NotFound(cause: Throwable? = null) : StorageException("not found", cause)

    /** Something is already there and the operation insisted it should not be. */
    class Exists(cause: Throwable? = null) : StorageException("already there", cause)

    /**
     * The file there is not the one the write was about to replace.
     * Something changed underneath and overwriting it would lose that
     * change.
     */
    class Changed : StorageException("changed by someone else")

    /** A folder that still has something in it. */
    class NotEmpty(cause: Throwable? = null) : StorageException("folder is not empty", cause)

    /** There is no more room. */
    class Full : StorageException("no space left")

    /** Not allowed to write here. */
    class Refused : StorageException("not allowed here")

    /** Something else is writing to the same file. */
    class Busy : StorageException("someone else is saving this; try again in a minute")

    /** Signing in again is needed. */
    class SignIn : StorageException("sign in again")
}
