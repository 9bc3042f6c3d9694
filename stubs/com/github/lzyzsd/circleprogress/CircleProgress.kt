// Stand-in for the circle progress view library (not served by any registry here): a circle that
// fills from the bottom up with the progress, in percent, written in its middle.
package com.github.lzyzsd.circleprogress

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Ignores the library's custom attributes in attrs and has no max, colour or text setters; colours
 * and text size are fixed.
 */
class CircleProgress(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val circle = RectF()

    var progress: Int = 0
        set(value) {
            field = value.coerceIn(0, 100)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        circle.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = Color.LTGRAY
        canvas.drawOval(circle, paint)
        // The filled part is the chord cut off at the progress' height, drawn as a symmetric arc.
        val sweep = Math.toDegrees(Math.acos(1 - 2 * progress / 100.0)).toFloat()
        paint.color = Color.rgb(46, 125, 50)
        canvas.drawArc(circle, 90 - sweep, 2 * sweep, false, paint)
        paint.color = Color.BLACK
        paint.textSize = height / 4f
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText("$progress%", width / 2f, (height - paint.ascent() - paint.descent()) / 2, paint)
    }
}
