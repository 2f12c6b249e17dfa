/*
 * Stateless helpers for TV detection, dp-to-pixel conversion, long toasts, screen width and view
 * visibility, each taking the context or view it acts on.
 */
package com.dorroren.player

import android.app.UiModeManager
import android.content.Context
import android.view.View
import android.widget.Toast

/** Small UI helpers. */
object Ui {
    fun isTv(ctx: Context) =
        (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType ==
            android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    /**
     * Adds 0.5 before truncating so the result rounds: 10 dp at density 2.75 gives 28 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()
    fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
    fun screenWidthPx(ctx: Context) = ctx.resources.displayMetrics.widthPixels
    fun show(v: View, on: Boolean) { v.visibility = if (on) View.VISIBLE else View.GONE }
}
