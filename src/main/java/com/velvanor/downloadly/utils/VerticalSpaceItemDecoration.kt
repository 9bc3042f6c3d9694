/*
 * Adds a fixed gap of verticalSpaceHeight pixels under every RecyclerView item, including the
 * last.
 */
package com.velvanor.downloadly.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/** Leaves verticalSpaceHeight pixels below each item. */
class VerticalSpaceItemDecoration(private val verticalSpaceHeight: Int) : RecyclerView.ItemDecoration() {

    /**
     * Only the bottom inset is set, so items keep their full width. RecyclerView clears the rect
     * before this call.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = verticalSpaceHeight
    }
}
