/*
 * Describes one picker row. Its display strings depend on whether person is blank, so a row
 * without a person shows only the server name.
 */
package org.zalvotix.login

// One row in the picker: a person on a server, or just the server when person is blank.
data class Choice(
    val serverId: String,
    val serverName: String,
    val person: String,
    val address: String,
    val fp: String,
    val approved: Boolean,
) {
    val title: String get() = if (person.isBlank()) "Continue on $serverName" else "Continue as $person on $serverName"
    /**
     * With person "p" and server name "s", the label reads "p · s".
     */
    val label: String get() = if (person.isBlank()) serverName else "$person \u00B7 $serverName"
    val subtitle: String get() = "Uses your ZalvoTix app. You stay signed in there."
}
