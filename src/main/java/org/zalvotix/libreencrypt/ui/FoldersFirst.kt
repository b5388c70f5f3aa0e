/*
 * Puts folders before every other kind: false sorts before true, so folders come first.
 */
package org.zalvotix.libreencrypt.ui

import org.zalvotix.libreencrypt.Kind
import org.zalvotix.libreencrypt.Node

internal class FoldersFirst : Comparator<Node> {
    override fun compare(
        o1: Node,
        o2: Node,
    ): Int = compareValues(o1.kind != Kind.FOLDER, o2.kind != Kind.FOLDER)
}
