/*
 * Sorts JSON objects by their name field case-insensitively; objects without a name compare as an
 * empty name.
 */
package com.welsator.app

import org.json.JSONObject

class JsonNameComparator : java.util.Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int =
        compareValues(o1.optString("name", "").lowercase(), o2.optString("name", "").lowercase())
}
