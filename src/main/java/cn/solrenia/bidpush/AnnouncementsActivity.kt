package cn.solrenia.bidpush

import android.app.Activity

class AnnouncementsActivity : Activity()
