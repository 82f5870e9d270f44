/*
 * Hosts a web-based KYC workflow in the base WebView screen and answers the page's file-chooser,
 * geolocation and new-window requests with native screens and permission prompts. A file request
 * is stored on the shared `viewModel`, then either goes to an in-app camera screen (after
 * camera/microphone checks), to a storage-or-camera dialog, to the offline e-KYC screen, or to the
 * system picker. Answers come back through activity-result launchers and fragment-result
 * listeners, and each ends by completing the stored `filePathCallback`. Permission denials and
 * workflow outcomes end in `sendResult`, which posts one bundle to the activity's fragment manager
 * under `TORVENOR_RESULT`.
 */
package `in`.torvenor.sdk.kyc.workflow.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import resources.R
import `in`.torvenor.sdk.gateway.TorvenorActivityKt
import `in`.torvenor.sdk.gateway.enums.TorvenorErrorCode
import `in`.torvenor.sdk.gateway.model.JSInterface
import `in`.torvenor.sdk.gateway.ui.WebviewFragment
import `in`.torvenor.sdk.gateway.viewmodel.TorvenorViewModel
import `in`.torvenor.sdk.kyc.workflow.interfaces.AndroidKycListener
import callbacks.WorkflowCallbacks
import navigation.DigioNavDirections
import state.WorkflowStateViewModel

internal class WorkflowFragment : WebviewFragment(), WorkflowCallbacks {

    /**
     * Activity-scoped, so it is shared with the host activity; here it only supplies the document
     * id for the result bundle.
     */
    private val torvenorViewModel: TorvenorViewModel by activityViewModels { (TorvenorViewModel.Companion as TorvenorViewModel.Companion).factory }
    /**
     * Fragment-scoped state whose `stateObject` feeds the result bundle and the offline-KYC check,
     * and whose `cameraStateObject` feeds the capture screens.
     */
    private val workflowState: WorkflowStateViewModel by viewModels { WorkflowStateViewModel.factory }

    /**
     * Kept so `onStop` can dismiss the storage/camera dialog.
     */
    private var alertDialog: AlertDialog? = null

    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onFileChooserResult(it) }
    /**
     * One launcher serves both camera/microphone requests and location requests;
     * `onPermissionsResult` tells them apart by the keys it gets back.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(it) }

    /**
     * Returns true only when every needed permission is already granted. Otherwise it returns
     * false and the flow either stops with a PERMISSIONS_REQUIRED result or resumes later in
     * `onPermissionsResult`. Example: video capture with camera granted and microphone missing
     * without rationale leaves `[RECORD_AUDIO]`, launches that request and returns false.
     */
    private fun checkAndRequestPermissions(isImage: Boolean): Boolean {
        val permissions = arrayListOf(Manifest.permission.CAMERA)
        if (!isImage) permissions.add(Manifest.permission.RECORD_AUDIO)

        val showRationalePermissions = ArrayList<String>()
        val alreadyHavePermissions = ArrayList<String>()

        for (permission in permissions) {
            if (shouldShowRequestPermissionRationale(permission)) showRationalePermissions.add(permission)
            if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) alreadyHavePermissions.add(permission)
        }

        // Granted ones are dropped so the request only asks for what is missing, and an empty list
        // means nothing is left to ask.
        permissions.removeAll(alreadyHavePermissions)
        // A rationale check takes priority: such a permission is reported to the host instead of
        // being requested again.
        return if (showRationalePermissions.size > 0) {
            val message = "Please allow camera/microphone permission"
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            sendResult(
                responseCode = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                message = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                permissions = showRationalePermissions.toTypedArray()
            )
            false
        } else if (permissions.size == 0) true
        else {
            permissionLauncher.launch(permissions.toTypedArray())
            false
        }
    }

    private fun sendResult(responseCode: Int, message: String?, permissions: Array<String>?) {
        // Disables the base class's back handling before posting, so a back press after the result
        // is no longer taken by that callback.
        onBackPressedCallback?.isEnabled = false
        val data = bundleOf(
            "document_id" to torvenorViewModel.getDocumentId(),
            "message" to message,
            "last_state" to workflowState.stateObject,
            "screen_name" to workflowState.stateObject?.screen,
            "step" to workflowState.stateObject?.step,
            "response_code" to responseCode,
            "permissions" to permissions
        )
        requireActivity().supportFragmentManager.setFragmentResult(
            TorvenorActivityKt.TORVENOR_RESULT,
            data
        )
    }

    private fun onFileChooserResult(activityResult: ActivityResult) {
        val clipData = activityResult.data?.clipData
        // A single pick arrives in `data` and is read with `parseResult`; a multi-pick arrives in
        // `clipData` and becomes one URI per item; anything else answers with an empty array so
        // the page's pending chooser is still completed.
        if (activityResult.data?.data != null) viewModel.filePathCallback?.onReceiveValue(FileChooserParams.parseResult(activityResult.resultCode, activityResult.data))
        else if (clipData != null) viewModel.filePathCallback?.onReceiveValue(Array(clipData.itemCount) { clipData.getItemAt(it).uri })
        else viewModel.filePathCallback?.onReceiveValue(arrayOf())
    }

    private fun onPermissionsResult(permissionMap: Map<String, Boolean>) {
        val deniedPermissions = ArrayList<String>()
        // Location results are recognised by their keys, since camera/microphone requests never
        // include them.
        val isLocationPermission = permissionMap.containsKey(Manifest.permission.ACCESS_COARSE_LOCATION) || permissionMap.containsKey(Manifest.permission.ACCESS_FINE_LOCATION)
        for ((key, value) in permissionMap) {
            if (!value) deniedPermissions.add(key)
        }
        if (deniedPermissions.size > 0) {
            // Only one toast is shown, chosen in the order location, camera, microphone; for
            // example, a denied `[CAMERA, RECORD_AUDIO]` request shows the camera message.
            val permissionMessage =
                if (isLocationPermission) "Please allow location permission"
                else if (permissionMap.containsKey(Manifest.permission.CAMERA)) "Please allow camera permission"
                else if (permissionMap.containsKey(Manifest.permission.RECORD_AUDIO)) "Please allow microphone permission"
                else ""

            if (permissionMessage.isNotEmpty()) Toast.makeText(requireContext(), permissionMessage, Toast.LENGTH_SHORT).show()
            // In this branch `deniedPermissions.isEmpty()` is false, so the page is refused
            // location.
            if (isLocationPermission) viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, deniedPermissions.isEmpty(), false)

            sendResult(
                responseCode = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                message = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                permissions = deniedPermissions.toTypedArray()
            )
        } else {
            // Here `deniedPermissions.isEmpty()` is true, so location is allowed without retaining
            // it. A camera/microphone grant re-enters `onShowFileChooser` with the stored callback
            // and params, and this time the permission check passes.
            if (isLocationPermission) viewModel.geoLocationPermissionCallback?.invoke(viewModel.geoLocationOrigin, deniedPermissions.isEmpty(), false)
            else onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
        }
    }

    private fun onOfflineEkycResult(requestKey: String, bundle: Bundle) {
        // API 33 added the typed `getParcelable` overload, so older versions use the untyped one.
        val fileValue: Uri? = if (Build.VERSION.SDK_INT >= 33) bundle.getParcelable("aadhaar_xml", Uri::class.java) else bundle.getParcelable("aadhaar_xml")
        // A missing file answers the chooser with null, not with an empty array.
        viewModel.filePathCallback?.onReceiveValue(fileValue?.run { arrayOf(this) })

        // The function is called at once. It fills the share-code input, if present, and fires the
        // framework's input handler so the page's model sees the value; both strings go through
        // `jsString` first.
        binding?.webView?.loadUrl("javascript:window.onload = (function(){var inputElement = document.getElementById('offline-kyc-share-code');if(inputElement){inputElement.value = ${jsString(bundle.getString("share_code"))};var el2 = angular.element(inputElement); el2.triggerHandler('input');}}) ();")
        // Hands the offline screen's response code and message to the page's own callback.
        binding?.webView?.loadUrl("javascript:offlineKycSDKCallback('${bundle.getInt("response_code")}',${jsString(bundle.getString("message"))})")
    }

    /** The value as a script string with all but ASCII letters and digits \u-escaped, so neither quotes nor the URL's %-decoding change the script. */
    private fun jsString(value: String?) = value.toString().map { if (it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9') "$it" else "\\u%04x".format(it.code) }.joinToString("", "\"", "\"")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the camera screen's result first: a retake reopens the chooser with the stored
        // callback and params. Otherwise the front image, when present, is sent before the main
        // file, and no main file gives an empty array.
        viewModel.cancelMessage = R.string.kyc_cancel_message
        setFragmentResultListener("camera_capture") { _, bundle ->
            if (bundle.getBoolean("retake")) onShowFileChooser(viewModel.filePathCallback, viewModel.fileChooserParams)
            else {
                val fileUri: Uri? = if (Build.VERSION.SDK_INT >= 33) bundle.getParcelable("fileUri", Uri::class.java) else bundle.getParcelable("fileUri")
                val frontUri: Uri? = if (Build.VERSION.SDK_INT >= 33) bundle.getParcelable("frontFileUri", Uri::class.java) else bundle.getParcelable("frontFileUri")
                if (fileUri != null) viewModel.filePathCallback?.onReceiveValue(listOfNotNull(frontUri, fileUri).toTypedArray())
                else viewModel.filePathCallback?.onReceiveValue(arrayOf())
            }
        }
        // Exposes `AndroidKycListener` to page script as `androidKycListener`, with the workflow
        // state and this fragment as its callbacks.
        viewModel.jsInterfaces.add(JSInterface("androidKycListener", AndroidKycListener(workflowState, this) ))
        // Listens on the activity's fragment manager, not the fragment's own, tied to this
        // fragment's lifecycle.
        requireActivity().supportFragmentManager.setFragmentResultListener("offline_ekyc_workflow_result", this@WorkflowFragment, ::onOfflineEkycResult)
    }

    override fun onCreateWindow(uri: Uri?, message: Message?) {
        // Popups whose URL contains "offline-ekyc" in any case are dropped.
        if (uri != null && uri.toString().contains("offline-ekyc", true)) return
        super.onCreateWindow(uri, message)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // Saved on the view model so `onPermissionsResult` can answer the page after the
        // asynchronous request.
        viewModel.geoLocationOrigin = origin
        viewModel.geoLocationPermissionCallback = callback

        val coarsePermission = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)
        val finePermission = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        // If either location permission needs a rationale, the page is refused at once and the
        // host gets both permissions as required.
        if (coarsePermission || finePermission) {
            callback?.invoke(origin, false, false)
            Toast.makeText(requireContext(), "Please allow location permission", Toast.LENGTH_SHORT).show()
            sendResult(
                responseCode = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.errorCode,
                message = TorvenorErrorCode.TORVENOR_PERMISSIONS_REQUIRED.message,
                permissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            )

        } else {
            // Both coarse and fine must already be granted to allow without asking; otherwise both
            // are requested.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) callback?.invoke(origin, true, false)
            else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    override fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?) {
        // Stored so permission and camera results can answer or reopen this same request later.
        viewModel.filePathCallback = filePathCallback
        viewModel.fileChooserParams = fileChooserParams

        val acceptTypes = fileChooserParams?.acceptTypes
        var isImage = false
        var isVideo = false
        acceptTypes?.forEach {
            isImage = if (!isImage) it.contains("image") else true
            isVideo = if (!isVideo) it.contains("video") else true
        }
        if (fileChooserParams?.isCaptureEnabled == true) {
            // When permissions are still pending, this call returns and `onPermissionsResult`
            // calls this method again.
            if (!checkAndRequestPermissions(isImage)) return
            val navDirection =
                if (isImage) {
                    // `cameraStateObject` must already be set in the workflow state; otherwise
                    // `!!` throws.
                    val cameraState = workflowState.cameraStateObject!!
                    val userInstructions = cameraState.userInstructionList.toTypedArray()
                    DigioNavDirections.workflowToImageCapture(
                        cameraState.title, cameraState.description, 0, 1, liveness = false, isSelfie = true, isBackRequired = false, isRetake = false, isFaceDetection = true, preFaceDetectMessageOne = cameraState.preFaceDetectMessageOne, preFaceDetectMessageTwo = cameraState.preFaceDetectMessageTwo,
                        userInstructionList = userInstructions
                    )
                } else {
                    val cameraState = workflowState.cameraStateObject!!
                    val userInstructions = cameraState.userInstructionList.toTypedArray()
                    DigioNavDirections.workflowToFaceDetection(
                        cameraFacing = 0, modelName = "Face_Detection", method = cameraState.method, otp = cameraState.otp,
                        otpTextMessage = cameraState.otpTextMessage, otpAudioMessage = cameraState.otpAudioMessage, video_length = cameraState.video_length, preFaceDetectMessageOne = cameraState.preFaceDetectMessageOne,
                        preFaceDetectMessageTwo = cameraState.preFaceDetectMessageTwo, description = cameraState.description, userInstructionList = userInstructions, type_instruction = cameraState.type_instruction, type_instruction_description = cameraState.type_instruction_description
                    )
                }
            findNavController().navigate(navDirection)
        } else if (isImage) {
            // Without capture, an image request lets the user pick storage or the in-app camera.
            alertDialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.storage_selection)
                .setPositiveButton(R.string.file_storage) { _, _ ->
                    fileChooserLauncher.launch(fileChooserParams?.createIntent())
                }
                .setNegativeButton(R.string.camera_capture) { _, _ ->
                    if (checkAndRequestPermissions(isImage)) findNavController().navigate(DigioNavDirections.workflowToImageCapture(title = "", description = "", cameraSide = 1, detectionNumber = 1, liveness = false, isSelfie = false, isBackRequired = false, isRetake = false, isFaceDetection = true, preFaceDetectMessageOne = "", preFaceDetectMessageTwo = "", userInstructionList = null))
                }.show()
            // Cancelling the dialog still completes the chooser with an empty array.
            alertDialog!!.setOnCancelListener {
                filePathCallback?.onReceiveValue(arrayOf())
            }

        } else {
            val stateObject = workflowState.stateObject
            // The offline-KYC screen goes to the native offline flow, whose result comes back
            // through `onOfflineEkycResult`.
            if (stateObject?.screen.equals("offline_kyc")) findNavController().navigate(R.id.action_workflow_to_offline_ekyc)
            else fileChooserLauncher.launch(fileChooserParams?.createIntent())
        }
    }

    override fun onStop() {
        alertDialog?.dismiss()
        super.onStop()
    }

    override fun onSuccess() {
        close(1001, "Success")
    }

    override fun onWorkflowResult(code: Int, lastState: String) {
        // A RESULT_OK outcome posts nothing here; only other codes close with 1002.
        if (code != Activity.RESULT_OK) {
            close(1002, "Failure")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The URL is set only on the first view creation and before `super.onViewCreated`.
        if (!hasInitializedRootView) {
            viewModel.url.set(getUrl())
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun close(code: Int, message: String) {
        sendResult(
            responseCode = code,
            message = message,
            permissions = null
        )
    }

    /**
     * Opens the URL in another app; "offline-ekyc" URLs are ignored, and any failure to parse or
     * start is swallowed.
     */
    override fun openExternalUrl(url: String) {
        try {
            if (url.contains("offline-ekyc", true)) return
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
        } catch (e: Exception) {
            //do nothing
        }
    }
}
