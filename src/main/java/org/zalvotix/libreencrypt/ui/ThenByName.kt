/*
 * Wraps a comparator and breaks its ties by lowercased name, so with FoldersFirst, folders come
 * first and each group is in name order.
 */
package org.zalvotix.libreencrypt.ui

import org.zalvotix.libreencrypt.Node

internal class ThenByName(
    private val comparator: Comparator<Node>,
) : Comparator<Node> {
    override fun compare(
        o1: Node,
        o2: Node,
    ): Int {
        val cmp = comparator.compare(o1, o2)
        return if (cmp != 0) {
            cmp
        } else {
            compareValues(o1.name.lowercase(), o2.name.lowercase())
        }
    }
}
