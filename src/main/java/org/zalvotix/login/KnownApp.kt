package org.zalvotix.login

/**
 * One app entry: who it is (package), what it is (title), which signing
 * certificates are accepted, and whether a new approval still needs a human nod.
 */
data class KnownApp(
    val id: String,
    val pkg: String,
    val title: String,
    val certs: Set<String>,
    val asks: Boolean = true,
)
