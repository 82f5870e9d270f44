/*
 * Each binding class extends KycBinding. KycBinding holds the dirty flag and the view model. On
 * executeBindings it registers the observables listed by observed and then copies their values
 * into the views. Input flows the other way through listeners set in each init block: they write
 * the same observables, so every keystroke causes a rebind.
 */
package kycbindings

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.databinding.DataBindingComponent
import androidx.databinding.Observable
import androidx.databinding.ViewDataBinding
import `in`.torvenor.sdk.kyc.DataBinderMapperImpl
import resources.R
import viewmodel.OkycViewModel

/**
 * What the data-binding compiler makes of the offline eKYC layouts (variable viewModel), written by
 * hand as the build runs no such compiler: each binding finds its views, sends typed text and clicks
 * to OkycViewModel, and rebinds when an observable it reads changes. bind goes through the kyc
 * DataBinderMapperImpl.
 */
abstract class KycBinding(component: DataBindingComponent?, root: View, localFieldCount: Int) : ViewDataBinding(component, root, localFieldCount) {
    /**
     * Starts true, so the first pending-bindings pass runs bind. It is cleared in executeBindings
     * and set again by a field change or invalidateAll.
     */
    private var dirty = true
    /**
     * Assigning a model, directly or through setVariable, schedules a full rebind. Null is
     * accepted, and executeBindings then only clears the flag.
     */
    var viewModel: OkycViewModel? = null
        set(value) {
            field = value
            invalidateAll()
        }

    init {
        root.tag = null
        setRootTag(root)
    }

    /**
     * The list index of each observable becomes its local field id, so the list must stay within
     * the localFieldCount given to the constructor: 4, 2, 1 and 0 for the four layouts.
     */
    protected abstract fun observed(vm: OkycViewModel): List<Observable>
    protected abstract fun bind(vm: OkycViewModel)

    /**
     * The !! throws when the layout lacks the id, so a missing view fails while the binding is
     * being built.
     */
    protected fun <T : View> find(id: Int): T = root.findViewById(id)!!

    /** Shows the bound text unless the input already holds it (typing would lose its caret). */
    protected fun EditText.show(value: String?) {
        // A null value counts as empty. For example, typing "12" sets aadhaarNumber to "12". The
        // rebind then finds the input already holds "12" and leaves it alone.
        if (text.toString() != value.orEmpty()) setText(value)
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // A non-OkycViewModel value, null included, returns false and keeps the current model.
        // variableId is not checked.
        viewModel = variable as? OkycViewModel ?: return false
        return true
    }

    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        // Returning true lets ViewDataBinding go on to request a rebind for the change.
        dirty = true
        return true
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    override fun executeBindings() {
        // The flag is cleared before the null check, so a binding with no model reports no pending
        // work.
        dirty = false
        val vm = viewModel ?: return
        // Registering the same observable again at the same index keeps its existing listener.
        observed(vm).forEachIndexed { i, observable -> updateRegistration(i, observable) }
        bind(vm)
    }
}

class AadhaarScreenBinding(component: DataBindingComponent?, root: View) : KycBinding(component, root, 4) {
    val snackbarContainer: View = find(R.id.snackbar_container)
    val focusTarget: View = find(R.id.focus_target)
    val aadhaarInput: EditText = find(R.id.aadhaar_input)
    val captchaInput: EditText = find(R.id.captcha_input)
    val captchaImage: ImageView = find(R.id.captcha_image)
    val captchaLoadingMessage: TextView = find(R.id.captcha_loading_message)

    init {
        // Before a model is set, the ?. calls do nothing, so text typed then is not stored.
        aadhaarInput.doAfterTextChanged { viewModel?.aadhaarNumber?.set(it.toString()) }
        captchaInput.doAfterTextChanged { viewModel?.captchaInput?.set(it.toString()) }
        find<View>(R.id.refresh_captcha).setOnClickListener { viewModel?.reloadCaptcha() }
        find<View>(R.id.submit).setOnClickListener { viewModel?.submitAadhaar() }
    }

    /**
     * This order gives aadhaarNumber, captchaInput, captchaImage and captchaLoadingMessage the
     * field ids 0 to 3.
     */
    override fun observed(vm: OkycViewModel): List<Observable> = listOf(vm.aadhaarNumber, vm.captchaInput, vm.captchaImage, vm.captchaLoadingMessage)

    override fun bind(vm: OkycViewModel) {
        aadhaarInput.show(vm.aadhaarNumber.get())
        captchaInput.show(vm.captchaInput.get())
        // A null bitmap clears the image.
        captchaImage.setImageBitmap(vm.captchaImage.get())
        captchaLoadingMessage.text = vm.captchaLoadingMessage.get()
    }

    companion object {
        /**
         * The cast throws when the mapper returns null or another binding type for this layout.
         */
        @JvmStatic
        fun bind(view: View) = DataBinderMapperImpl().getDataBinder(null, view, R.layout.aadhaar_screen) as AadhaarScreenBinding
    }
}

class OtpScreenBinding(component: DataBindingComponent?, root: View) : KycBinding(component, root, 2) {
    val otpInput: EditText = find(R.id.otp_input)
    val resendTimer: TextView = find(R.id.resend_timer)
    val resend: Button = find(R.id.resend)

    init {
        otpInput.doAfterTextChanged { viewModel?.otpText?.set(it.toString()) }
        resend.setOnClickListener { viewModel?.resendOtp() }
        find<View>(R.id.submit).setOnClickListener { viewModel?.submitOtp() }
    }

    override fun observed(vm: OkycViewModel): List<Observable> = listOf(vm.otpText, vm.resendOtpSeconds)

    override fun bind(vm: OkycViewModel) {
        otpInput.show(vm.otpText.get())
        val seconds = vm.resendOtpSeconds.get()
        // With resendOtpSeconds at 30, the timer shows resend_otp_in formatted with 30 and resend
        // stays disabled. At 0 or below, the text is empty and resend is enabled.
        resendTimer.text = if (seconds > 0) root.context.getString(R.string.resend_otp_in, seconds) else ""
        resend.isEnabled = seconds <= 0
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = DataBinderMapperImpl().getDataBinder(null, view, R.layout.otp_screen) as OtpScreenBinding
    }
}

class ShareCodeScreenBinding(component: DataBindingComponent?, root: View) : KycBinding(component, root, 1) {
    val codeInput: EditText = find(R.id.code_input)
    val download: Button = find(R.id.download)

    init {
        // bind disables this button while downloadingXml is true.
        download.setOnClickListener { viewModel?.downloadXml() }
    }

    override fun observed(vm: OkycViewModel): List<Observable> = listOf(vm.downloadingXml)

    override fun bind(vm: OkycViewModel) {
        download.isEnabled = !vm.downloadingXml.get()
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = DataBinderMapperImpl().getDataBinder(null, view, R.layout.share_code_screen) as ShareCodeScreenBinding
    }
}

/**
 * Has no observables and no bind work, which fits its localFieldCount of 0. It only exposes its
 * three views.
 */
class OfflineKycFragmentBinding(component: DataBindingComponent?, root: View) : KycBinding(component, root, 0) {
    val loadingContainer: View = find(R.id.loading_container)
    val navHostContainer: View = find(R.id.nav_host_container)
    val focusTarget: View = find(R.id.focus_target)

    override fun observed(vm: OkycViewModel) = listOf<Observable>()

    override fun bind(vm: OkycViewModel) {}

    companion object {
        @JvmStatic
        fun bind(view: View) = DataBinderMapperImpl().getDataBinder(null, view, R.layout.offline_kyc_fragment) as OfflineKycFragmentBinding
    }
}
