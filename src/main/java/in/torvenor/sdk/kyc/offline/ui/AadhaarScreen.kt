/*
 * Binds the Aadhaar screen's layout to the view model, clears its busy flag when the view is
 * created and moves focus to a target view on resume. While started, it shows the view model's
 * error and toast messages as short snackbars. The message callback is registered in onStart and
 * removed in onStop, so messages only surface while the screen is visible.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import androidx.databinding.Observable
import androidx.databinding.ObservableField
import androidx.lifecycle.coroutineScope
import kycbindings.AadhaarScreenBinding
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.R
import screens.BaseScreen

internal class AadhaarScreen : BaseScreen(R.layout.aadhaar_screen) {

    var binding: AadhaarScreenBinding? = null
        private set

    /**
     * One callback serves both message fields. It reads the value of whichever field changed, and
     * a null value produces no snackbar. Nothing is shown once the binding is gone.
     */
    private val errorCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            val message = (sender as ObservableField<*>).get()
            if (message != null) {
                val container = binding?.snackbarContainer ?: return
                Snackbar.make(container, message.toString(), Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = AadhaarScreenBinding.bind(view)
        binding?.viewModel = viewModel

        // The busy flag is cleared every time the view is created, so a flag left set on the view
        // model does not carry into this screen.
        viewModel.isBusy.set(false)
    }

    override fun onResume() {
        super.onResume()

        // Dispatchers.Main posts this block rather than running it inline, so the focus request
        // runs after onResume returns.
        lifecycle.coroutineScope.launch(Dispatchers.Main) {
            binding?.focusTarget?.requestFocus()
        }
    }

    override fun onStart() {
        super.onStart()

        viewModel.errorMessage.addOnPropertyChangedCallback(errorCallback)
        viewModel.toastMessage.addOnPropertyChangedCallback(errorCallback)
    }

    override fun onStop() {
        viewModel.errorMessage.removeOnPropertyChangedCallback(errorCallback)
        viewModel.toastMessage.removeOnPropertyChangedCallback(errorCallback)

        super.onStop()
    }
}
