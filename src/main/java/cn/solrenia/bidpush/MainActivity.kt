package cn.solrenia.bidpush

/**
 * As a const false, any branch guarded by it never runs.
 */
private const val SHOW_BILLING = false
