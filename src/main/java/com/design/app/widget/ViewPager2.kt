package com.design.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A horizontal RecyclerView that snaps to its match_parent pages, so it shows one at a time.
 */
class ViewPager2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : RecyclerView(context, attrs) {

    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // Snapping settles each drag or fling on one page, and the horizontal layout puts the
        // pages side by side.
        PagerSnapHelper().attachToRecyclerView(this)
    }

    fun setCurrentItem(item: Int) {
        scrollToPosition(item)
    }
}
