package screens

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import viewmodel.OkycViewModel

/** A step screen of the offline eKYC flow, on the view model it shares with the web view. */
open class BaseScreen(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    val viewModel: OkycViewModel by activityViewModels { OkycViewModel.factory() }
}
