package cn.solrenia.bidpush

/** 栅格项：图标、背景、文字资源与点击动作 */
class MoreGridItem(val icon: Int, val bg: Int, val label: Int, val act: () -> Unit)
