/*
 * A frame layout that keeps its child animation_view rotating, one turn per second, without end.
 * The animator is built once after inflation, started when the layout is attached to a window and
 * cancelled when it is detached. If inflation never completed, the animator stays null and both
 * calls do nothing.
 */
package com.design.app.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.example.po12.R

class AnimationLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var animator: ObjectAnimator? = null

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Spin animation_view endlessly
        val spin = ObjectAnimator.ofFloat(findViewById(R.id.animation_view), View.ROTATION, 0F, 359F)
        spin.setDuration(1000)
        // Ending at 359 rather than 360 keeps the restart at 0 from showing the same angle twice
        // in a row.
        spin.repeatCount = ObjectAnimator.INFINITE
        spin.setRepeatMode(ObjectAnimator.RESTART)
        animator = spin
    }

    // A running endless animator holds this view, so it turns only while the view is attached
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator?.start()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
