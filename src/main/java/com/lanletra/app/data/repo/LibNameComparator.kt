package com.lanletra.app.data.repo

import com.lanletra.app.data.model.LibInfo

/** Sort libraries case-insensitively by name. */
class LibNameComparator : Comparator<LibInfo> {
    /**
     * Lowercasing both names puts "apple" before "Banana"; a plain comparison would reverse them.
     */
    override fun compare(a: LibInfo, b: LibInfo): Int {
        val av = a.name.lowercase()
        val bv = b.name.lowercase()
        return compareValues(av, bv)
    }
}
