/*
 * Holds a server offered by the portal app. A blank person gives the label "Continue on name".
 */
package org.zalvotix.libreencrypt.ui

data class PortalServer(val id: String, val name: String, val person: String,
                        val address: String) {
    /** The words for choosing this server. */
    val title get() = if (person.isBlank()) "Continue on $name"
                      else "Continue as $person on $name"
}
