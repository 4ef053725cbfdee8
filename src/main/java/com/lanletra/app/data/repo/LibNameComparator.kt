/*
 * Orders libraries by name, ignoring letter case.
 */
package com.lanletra.app.data.repo

import com.lanletra.app.data.model.LibInfo

/** Sort libraries case-insensitively by name. */
class LibNameComparator : Comparator<LibInfo> {
    /**
     * Returns zero for names that differ only in case.
     */
    override fun compare(a: LibInfo, b: LibInfo): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
