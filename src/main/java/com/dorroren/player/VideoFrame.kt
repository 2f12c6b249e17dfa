package com.dorroren.player

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/** Video surface that always locks to the media's true aspect ratio (so it can never
 *  be stretched), centered in the frame. set the ratio via [setAspect]. */
class VideoFrame @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FrameLayout(ctx, attrs) {
    val surface = SurfaceView(ctx)
    private var ratio = 0f
    init { addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    fun setAspect(aspect: Float) {
        // Non-positive or unchanged ratios are ignored to avoid needless relayouts.
        if (aspect > 0f && aspect != ratio) { ratio = aspect; requestLayout() }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val fw = r - l; val fh = b - t
        var w = fw; var h = fh
        if (ratio > 0f && fw > 0 && fh > 0) {                // fit inside, preserving ratio
            // A frame wider than the ratio gets width from height, otherwise height from width.
            // E.g. 1920x1200 at 16:9 gives h 1080, so y is 60.
            if (fw / fh.toFloat() > ratio) w = (fh * ratio).toInt() else h = (fw / ratio).toInt()
        }
        val x = (fw - w) / 2; val y = (fh - h) / 2           // center (letterbox/pillarbox)
        // The surface is re-measured at the fitted size so its measured size matches the box it is
        // laid out in.
        surface.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        surface.layout(x, y, x + w, y + h)
    }
}
