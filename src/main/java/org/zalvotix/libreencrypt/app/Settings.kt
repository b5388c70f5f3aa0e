/*
 * User preferences for when open vaults lock on their own.
 */
package org.zalvotix.libreencrypt.app

data class Settings(
    val lockAfter: Int = 5,                  // minutes; how long of not looking before a vault locks
    val lockOnScreenOff: Boolean = false,    // lock as soon as the screen goes off
)
