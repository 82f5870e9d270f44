package `in`.torvenor.sdk.gateway.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Keeps its root view across view recreation (e.g. on return from another destination), so a
 * web page or camera screen is not rebuilt.
 */
open class BaseFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    var hasInitializedRootView = false
    private var rootView: View? = null

    fun getPersistentView(inflater: LayoutInflater, container: ViewGroup?, @LayoutRes layoutId: Int): View? {
        if (rootView == null) rootView = inflater.inflate(layoutId, container, false)
        else (rootView?.parent as? ViewGroup)?.removeView(rootView)
        return rootView
    }
}
