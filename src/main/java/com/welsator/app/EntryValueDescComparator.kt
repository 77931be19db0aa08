/*
 * Orders string-to-long map entries by value in descending order, ignoring keys.
 */
package com.welsator.app

class EntryValueDescComparator : java.util.Comparator<Map.Entry<String, Long>> {
    override fun compare(a: Map.Entry<String, Long>, b: Map.Entry<String, Long>): Int =
        compareValues(b.value, a.value)
}
