/*
 * Declares a file-private app identifier constant.
 */
package org.zalvotix.libreencrypt.android

private const val APP_ID = "libreencrypt"
