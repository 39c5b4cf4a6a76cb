package cn.solrenia.bidpush

import android.app.Activity

class MessagesActivity : Activity()
