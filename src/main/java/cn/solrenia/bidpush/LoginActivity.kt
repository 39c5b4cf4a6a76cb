package cn.solrenia.bidpush

import android.app.Activity

class LoginActivity : Activity()
