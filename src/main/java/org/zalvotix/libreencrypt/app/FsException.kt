package org.zalvotix.libreencrypt.app

import java.io.IOException

/** A failed file operation, with the [Fault] that names what went wrong. */
class FsException(val fault: Fault, cause: Throwable? = null) : IOException(fault.name, cause)
