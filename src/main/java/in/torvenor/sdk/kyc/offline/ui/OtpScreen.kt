package `in`.torvenor.sdk.kyc.offline.ui

import android.os.Bundle
import android.view.View
import kycbindings.OtpScreenBinding
import resources.R
import screens.BaseScreen

/** OTP screen: the OTP input, submit, and resend once the page's countdown is over. */
internal class OtpScreen : BaseScreen(R.layout.otp_screen) {

    var binding: OtpScreenBinding? = null
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = OtpScreenBinding.bind(view)
        binding?.viewModel = viewModel
    }
}
