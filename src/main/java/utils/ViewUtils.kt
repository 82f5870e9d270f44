/*
 * View helpers that Java sees as the class ViewUtils: an endless spin, a fragment swap in
 * hk_fragment_container, and showing or hiding several views at once.
 */
@file:JvmName("ViewUtils")

package utils

import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import android.os.Bundle
import res.R

/** Turns the image round its centre without end. */
fun startSpinning(imageView: ImageView) {
    // A pivot of 0.5 relative to the view turns it round its own centre. It makes one turn per
    // second at a constant speed until clearAnimation stops it.
    imageView.startAnimation(RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f).apply {
        duration = 1000
        repeatCount = Animation.INFINITE
        interpolator = LinearInterpolator()
    })
}

fun ImageView.stopAnimation() = clearAnimation()

/** Shows [fragment] in the activity's fragment container, with [args] as its arguments when given. */
fun FragmentActivity.showFragment(fragment: Fragment, args: Bundle? = null) {
    // Null args keep whatever arguments the fragment already has.
    args?.let { fragment.arguments = it }
    // commit runs later, and it throws if called after the activity's state has been saved.
    supportFragmentManager.beginTransaction().replace(R.id.hk_fragment_container, fragment).commit()
}

fun visibleIf(vararg views: View, predicate: () -> Boolean) {
    // The predicate runs once. GONE rather than INVISIBLE means hidden views take no layout space.
    val visibility = if (predicate()) View.VISIBLE else View.GONE
    views.forEach { it.visibility = visibility }
}
