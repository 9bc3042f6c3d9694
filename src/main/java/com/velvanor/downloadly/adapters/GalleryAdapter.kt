/*
 * Binds the gallery's saved files to grid items, each showing a Glide-loaded thumbnail and the
 * file name, and gives every item a context menu with "Share" and "Delete". RecyclerTouchListener
 * sits on the RecyclerView rather than on each item. It uses one GestureDetector to turn taps and
 * long presses into ClickListener calls with the adapter position of the item under the finger. It
 * never consumes touches, so scrolling and the items' own handling still happen.
 */
package com.velvanor.downloadly.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.velvanor.downloadly.R
import com.velvanor.downloadly.beans.ImageParcelable

/**
 * The gallery's grid items: a thumbnail and the file's name. Each item's context menu holds
 * "Share" and "Delete", the titles GalleryActivity.onContextItemSelected compares.
 */
class GalleryAdapter(private val context: Context, private val images: ArrayList<ImageParcelable>?) :
    RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {

    /**
     * Looks up the two child views once per inflated item. RecyclerView then reuses the holder for
     * any position.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        val name: TextView = view.findViewById(R.id.name)

        init {
            // The menu is created when the item view's context menu opens. It holds only titles
            // and no ids, so a selection can be told apart only by its title string.
            view.setOnCreateContextMenuListener { menu, _, _ ->
                menu.add("Share")
                menu.add("Delete")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.gallery_item, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItemCount returns 0 when images is null, so RecyclerView never calls this method in
        // that case. The `!!` only runs when the list exists.
        val image = images!![position]
        holder.name.text = image.name
        // Glide loads the file path asynchronously into the recycled ImageView. This replaces any
        // load still pending for the item that held the view before.
        Glide.with(context).load(image.path).into(holder.thumbnail)
    }

    override fun getItemCount(): Int {
        return images?.size ?: 0
    }

    /**
     * RecyclerTouchListener calls these methods with the touched item's view and its adapter
     * position.
     */
    interface ClickListener {
        fun onClick(view: View, position: Int)
        fun onLongClick(view: View, position: Int)
    }

    /** Turns taps and long presses on an item of recyclerView into clickListener's calls. */
    class RecyclerTouchListener(context: Context, recyclerView: RecyclerView?, private val clickListener: ClickListener) :
        RecyclerView.OnItemTouchListener {
        /**
         * onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true only for the up
         * event of a tap. A long press comes instead through onLongPress, which the detector calls
         * from its own timer while the finger is still down.
         */
        private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // If the press lands between items, no child is found and the long press is
                // dropped without calling the listener.
                val child = recyclerView!!.findChildViewUnder(e.x, e.y) ?: return
                clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child))
            }
        })

        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            val child = rv.findChildViewUnder(e.x, e.y)
            // A click fires only when a child is under the event and the detector has recognised a
            // completed tap. A down, a move, or the end of a long press does not fire it.
            if (child != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child))
            }
            // Returning false means the listener never takes over the gesture. The RecyclerView
            // keeps scrolling and the item views still receive the events, including the long
            // press that opens their context menu.
            return false
        }

        /**
         * Called only after an intercept returns true, which never happens here, so this method
         * does nothing.
         */
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }
}
