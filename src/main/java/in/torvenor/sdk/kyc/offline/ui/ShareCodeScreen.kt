package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.coroutineScope
import resources.R.layout as LayoutIds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kycbindings.ShareCodeScreenBinding
import screens.BaseScreen

class ShareCodeScreen : BaseScreen(LayoutIds.share_code_screen), View.OnFocusChangeListener {

    var binding: ShareCodeScreenBinding? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = ShareCodeScreenBinding.bind(view)
        binding?.viewModel = viewModel
        binding?.codeInput?.onFocusChangeListener = this

        // Every 400 ms, mirror the view model's share code into the input and refresh while it has focus
        viewLifecycleOwner.lifecycle.coroutineScope.launch {
            // Bounded: 9999 passes of 400 ms each stop after about 4000 s (roughly 67 minutes),
            // even if the screen stays open. The loop ends with this view.
            for (i in 0 until 9999) {
                delay(400)
                binding?.codeInput?.isPressed = true
                // A null share code leaves the input's current text untouched.
                viewModel.shareCode.get()?.let {
                    binding?.codeInput?.setText(it)
                    // Putting the caret after the last character keeps typing at the end of the
                    // code.
                    binding?.codeInput?.setSelection(it.length)
                }
                if (binding?.codeInput?.isFocused == true) {
                    viewModel.refresh()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.refresh()
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            viewModel.refresh()
        }
    }
}
