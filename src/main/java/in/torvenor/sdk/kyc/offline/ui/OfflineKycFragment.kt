/*
 * Hosts the offline KYC flow. On creation it resets the activity-scoped OkycViewModel's input
 * state. It sizes the loading container to a fraction of the screen height and swaps the nested
 * nav host's destination whenever currentScreen changes. Those two observers run only between
 * onStart and onStop. A result arriving under "offline_ekyc_result" is republished under a key
 * chosen by the configured KYC mode, after which the fragment navigates up.
 */
package `in`.torvenor.sdk.kyc.offline.ui

import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.databinding.Observable
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.coroutineScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import kycbindings.OfflineKycFragmentBinding
import `in`.torvenor.sdk.gateway.TorvenorActivityKt
import `in`.torvenor.sdk.gateway.enums.KycMode
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.offline.OkycScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import resources.R
import viewmodel.OkycViewModel

internal class OfflineKycFragment : Fragment(R.layout.offline_kyc_fragment) {

    /**
     * Activity-scoped, so this view model outlives this fragment and carries earlier values;
     * onCreate resets them.
     */
    private val kycViewModel: OkycViewModel by activityViewModels { OkycViewModel.factory() }
    private val torvenorViewModel: TorvenorViewModel by activityViewModels { (TorvenorViewModel.Companion as TorvenorViewModel.Companion).factory }
    var binding: OfflineKycFragmentBinding? = null
        private set

    /**
     * Resizes the loading container on the main thread to 15% of the screen height in compact
     * layout and 30% otherwise, keeping its width. On a 2400 px display that gives 360 px versus
     * 720 px.
     */
    private val loadingCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                binding?.loadingContainer?.let {
                    val params = binding?.loadingContainer?.layoutParams!!
                    val heightPercentage = if (kycViewModel.isCompactLayout.get()) 0.15 else 0.3
                    it.layoutParams = RelativeLayout.LayoutParams(params.width, (screenHeight * heightPercentage).toInt())
                }
            }
        }
    }

    /**
     * Pops the current destination before navigating, so each screen change replaces the previous
     * screen instead of stacking on it. A null or unmatched currentScreen falls through to the
     * Aadhaar screen. SHARE_CODE also moves focus to the focus target.
     */
    private val navigationCallback = object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) {
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                binding?.navHostContainer?.let {
                    val navController = it.findNavController()
                    navController.popBackStack()
                }
                when (kycViewModel.currentScreen.get()) {
                    OkycScreen.OTP -> binding?.navHostContainer?.findNavController()?.navigate(R.id.action_otp_screen)
                    OkycScreen.SHARE_CODE -> {
                        binding?.navHostContainer?.findNavController()?.navigate(R.id.action_share_code_screen)
                        binding?.focusTarget?.requestFocus()
                    }
                    else -> binding?.navHostContainer?.findNavController()?.navigate(R.id.action_aadhaar_screen)
                }
            }
        }
    }

    /**
     * Read from the system Resources on every access, so it is the full display height in pixels,
     * not this fragment's or window's height.
     */
    val screenHeight: Int
        get() = Resources.getSystem().displayMetrics.heightPixels

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Each creation starts a clean session: inputs are emptied, the captcha and busy state are
        // cleared, terms are unaccepted and the resend countdown is set to 60.
        kycViewModel.isCompactLayout.set(false)
        kycViewModel.captchaImage.set(null)
        kycViewModel.captchaInput.set("")
        kycViewModel.mobileNumber.set("")
        kycViewModel.aadhaarNumber.set("")
        kycViewModel.isCaptchaVisible.set(false)
        kycViewModel.isTermsAccepted.set(false)
        kycViewModel.isBusy.set(false)
        kycViewModel.resendOtpSeconds.set(60)
        kycViewModel.captchaLoadingMessage.set(getString(R.string.loading_captcha))

        // Forward the offline eKYC result under the key matching the current KYC mode, then leave this screen.
        requireActivity().supportFragmentManager.setFragmentResultListener("offline_ekyc_result", this) { _, bundle ->
            requireActivity().supportFragmentManager.setFragmentResult(if (torvenorViewModel.config.kycMode == KycMode.OKYC) TorvenorActivityKt.TORVENOR_RESULT else "offline_ekyc_workflow_result", bundle)
            // Navigation is posted to the main thread so it runs after the result has been
            // delivered.
            lifecycle.coroutineScope.launch(Dispatchers.Main) {
                findNavController().navigateUp()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = OfflineKycFragmentBinding.bind(view)
        binding?.viewModel = kycViewModel
        // The initial height is always 30% of the screen regardless of isCompactLayout. It only
        // switches to 15% when loadingCallback fires on a later change.
        binding?.loadingContainer?.let {
            val params = binding?.loadingContainer?.layoutParams!!
            it.layoutParams = RelativeLayout.LayoutParams(params.width, (screenHeight * 0.3).toInt())
        }
    }

    override fun onStart() {
        super.onStart()

        // Property callbacks fire only on later changes, so a value changed while the fragment was
        // stopped is not applied until the next change.
        kycViewModel.isCompactLayout.addOnPropertyChangedCallback(loadingCallback)
        kycViewModel.currentScreen.addOnPropertyChangedCallback(navigationCallback)
    }

    override fun onStop() {
        // Callbacks are removed before super.onStop, so no layout or navigation change is
        // triggered against a stopped fragment.
        kycViewModel.isCompactLayout.removeOnPropertyChangedCallback(loadingCallback)
        kycViewModel.currentScreen.removeOnPropertyChangedCallback(navigationCallback)

        super.onStop()
    }
}
