/*
 * Sorts files by name alphabetically, ignoring case through lowercase comparison.
 */
package com.welsator.app

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
