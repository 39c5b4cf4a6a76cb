/*
 * Passes every finished edit of the keywords field to MainActivity.askKeywordsRefresh, with the
 * eight values it was built with. This keeps the count line and the title-only box in step with
 * the text.
 */
package cn.solrenia.bidpush

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

class AskKeywordsTextWatcher internal constructor(
    private val tvCount: TextView,
    private val isTest: Boolean,
    private val activity: MainActivity,
    private val kwIncluded: Int,
    private val lastKws: Ref.ObjectRef<List<String>>,
    private val et: EditText,
    private val titleOnlyChecked: LinkedHashSet<String>,
    private val toBox: LinearLayout
) : TextWatcher {
    /**
     * Only afterTextChanged does any work. The two other hooks are required by TextWatcher and
     * stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        MainActivity.askKeywordsRefresh(tvCount, isTest, activity, kwIncluded, lastKws, et, titleOnlyChecked, toBox)
    }
}
