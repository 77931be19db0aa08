/*
 * Orders DuNode values by size, largest first, by comparing second against first.
 */
package com.welsator.app

class DuNodeSizeComparator : java.util.Comparator<AndroidFsEngine.DuNode> {
    override fun compare(first: AndroidFsEngine.DuNode, second: AndroidFsEngine.DuNode): Int =
        compareValues(second.size, first.size)
}
