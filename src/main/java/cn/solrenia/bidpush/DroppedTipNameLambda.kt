/*
 * Maps an index to that array element as text, for joinToString.
 */
package cn.solrenia.bidpush

import org.json.JSONArray

internal class DroppedTipNameLambda(
    private val arr: JSONArray
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        return arr.optString(i)
    }
}
