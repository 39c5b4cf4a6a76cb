/*
 * Adapts one checkbox in the industry pick dialog to MainActivity.onKeywordCheckedChanged. It
 * holds the shared pick state, the industry and the checkbox's index, so each toggle can reread
 * its keyword, update the selected set and refresh the count text and OK button.
 */
package cn.solrenia.bidpush

import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView

import java.util.HashSet

import org.json.JSONObject

class MainActivityCheckedChangeListener(
    private val selected: HashSet<String>,
    private val industry: String,
    private val button: Button,
    private val index: Int,
    private val textView: TextView,
    private val activity: MainActivity,
    private val otherSelected: HashSet<String>,
    private val subscription: JSONObject
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        MainActivity.onKeywordCheckedChanged(selected, industry, button, index, textView, activity, otherSelected, subscription, buttonView, isChecked)
    }
}
