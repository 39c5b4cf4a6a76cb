package cn.solrenia.bidpush

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.HashSet
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * As a const false, any branch guarded by it never runs.
 */
private const val SHOW_BILLING = false

class MainActivity : Activity() {
    val store: Store by lazy { Store(this) }

    companion object {
        fun onAskKeywordsDialogShow(activity: MainActivity, dialog: AlertDialog, scrollView: ScrollView,
                                    titleOnlyChecked: LinkedHashSet<String>, keywords: List<String>, et: EditText,
                                    keyword: String, lastKws: Ref.ObjectRef<List<String>>,
                                    autoComplete: AutoCompleteTextView, title: String, tvCount: TextView,
                                    isTest: Boolean, kwIncluded: Int, toBox: LinearLayout, di: DialogInterface) {}

        fun askKeywordsRefresh(tvCount: TextView, isTest: Boolean, activity: MainActivity, kwIncluded: Int,
                               lastKws: Ref.ObjectRef<List<String>>, et: EditText,
                               titleOnlyChecked: LinkedHashSet<String>, toBox: LinearLayout) {}

        fun onKeywordCheckedChanged(selected: HashSet<String>, key: String, button: Button, index: Int,
                                    textView: TextView, activity: MainActivity, otherSelected: HashSet<String>,
                                    json: JSONObject, buttonView: CompoundButton, isChecked: Boolean) {}
    }
}
