/*
 * Pairs a path and its node with a clashed flag.
 */
package org.zalvotix.libreencrypt

data class Saved(val path: String, val node: Node, val clashed: Boolean)
