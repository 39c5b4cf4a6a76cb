/*
 * Holds the keywords dialog's views and shared editor state until the dialog is shown. It then
 * passes them all, together with the shown DialogInterface, to
 * MainActivity.onAskKeywordsDialogShow. Waiting for onShow matters because the dialog's positive
 * button is available only then, and the save handler is attached to that button there.
 */
package cn.solrenia.bidpush

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

class MainActivityShowListener(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val scrollView: ScrollView,
    private val titleOnlyChecked: LinkedHashSet<String>,
    private val keywords: List<String>,
    private val et: EditText,
    private val keywordText: String,
    private val lastKws: Ref.ObjectRef<List<String>>,
    private val autoComplete: AutoCompleteTextView,
    private val title: String,
    private val tvCount: TextView,
    private val isTest: Boolean,
    private val kwIncluded: Int,
    private val toBox: LinearLayout
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        MainActivity.onAskKeywordsDialogShow(
            activity, dialog, scrollView, titleOnlyChecked, keywords, et, keywordText, lastKws,
            autoComplete, title, tvCount, isTest, kwIncluded, toBox, di
        )
    }
}
