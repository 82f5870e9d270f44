package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import app.brivebex.LoadingViewModel
import app.views.InstructionsBinding
import app.views.TwoButtonDialogBinding
import app.views.UploadingBinding
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.ui.BaseActivity
import co.belrabex.hyperkyc.ui.form.FormFragment
import form.FormViewModel
import form.InputConfig
import res.R
import upload.UploadManager
import utils.startSpinning

// The screens of the UI, input and upload steps. Their texts come from the "textConfigs" argument.

@Suppress("UNCHECKED_CAST")
private val Fragment.texts get() = arguments?.getSerializable("textConfigs") as? Map<String, String> ?: emptyMap()

/** A UI step: title, subtitle and a button that moves the flow on. */
class UIFragment(val module: WorkflowModule.UIModule) : Fragment(R.layout.hk_fragment_instructions) {
    private val mainVM: LoadingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(InstructionsBinding.bind(view)) {
            tvTitle.text = texts["title"]
            tvSubtitle.text = texts["subtitle"]
            btnProceed.text = texts["button"]
            btnProceed.setOnClickListener { mainVM.flowForward() }
        }
    }
}

/** A UI step's two-button screen: the positive button moves the flow on, the negative one goes back. */
class AlternateUIFragment(val module: WorkflowModule.UIModule) : Fragment(R.layout.hk_layout_two_button_dialog) {
    private val mainVM: LoadingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(TwoButtonDialogBinding.bind(view)) {
            tvTitle.text = texts["title"]
            tvSubTitle.text = texts["subtitle"]
            btnPositive.text = texts["button"]
            btnNegative.text = texts["secondaryButton"]
            btnPositive.setOnClickListener { mainVM.flowForward() }
            btnNegative.setOnClickListener { requireActivity().onBackPressed() }
        }
    }
}

/** An input step: the form of [config]. */
class InputFragment(val config: InputConfig) : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FragmentContainerView(inflater.context).apply { id = View.generateViewId() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ViewModelProvider(requireActivity())[FormViewModel::class.java].config = config
        childFragmentManager.beginTransaction().replace(view.id, FormFragment()).commit()
    }
}

/** An upload step's screen: uploads the file once it is saved, showing its message meanwhile. */
class UploadFragment(val module: WorkflowModule.UploadModule) : Fragment(R.layout.hk_fragment_uploading) {
    private val mainVM: LoadingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(UploadingBinding.bind(view)) {
            tvUploadingMsg.text = texts["title"] ?: getString(R.string.hk_uploading)
            startSpinning(progressSpinnerImageView)
        }
        val url = requireArguments().getString("uploadUrl")
        val upload = { (requireActivity() as BaseActivity).uploadFile(module, mainVM.uploadHeaders, url, UploadManager.getInstance().filePath) }
        if (UploadManager.getInstance().isUploadReady) upload() else UploadManager.getInstance().setOnFileSaved(upload)
    }
}
