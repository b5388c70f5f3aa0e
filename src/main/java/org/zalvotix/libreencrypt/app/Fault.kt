/*
 * Names the kinds of failure a file operation can report; FsException carries one and uses its
 * name as the message.
 */
package org.zalvotix.libreencrypt.app

/** What went wrong with a file operation. */
enum class Fault {
    /** The file, or a folder on its path, is not there. */
    NOT_FOUND,
    /** Something already sits at that name. */
    EXISTS,
    NOT_EMPTY,
    /** A folder was required, but this is not one. */
    NOT_FOLDER,
    /** A file was required, but this is a folder. */
    IS_FOLDER,
    DENIED,
    NO_SPACE,
    BAD_NAME,
    BAD_HANDLE,
    INVALID,
    /** Anything else. */
    FAILED,
}
