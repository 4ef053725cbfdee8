/*
 * Orders nodes by name using plain string comparison.
 */
package com.lanletra.app.data.repo

import com.lanletra.app.data.model.NodeInfo

/** Sort nodes by name. */
class NodeNameComparator : Comparator<NodeInfo> {
    /**
     * Comparison is case-sensitive, so "Zeta" sorts before "alpha".
     */
    override fun compare(a: NodeInfo, b: NodeInfo): Int =
        compareValues(a.name, b.name)
}
