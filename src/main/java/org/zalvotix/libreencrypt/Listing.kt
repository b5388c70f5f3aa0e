/*
 * Pairs a list of nodes with an integer count named unreadable.
 */
package org.zalvotix.libreencrypt

data class Listing(val nodes: List<Node>, val unreadable: Int)
