/*
 * Lets JavaScript on the workflow page drive the app. The state and camera-state calls parse their
 * JSON with fastjson into WorkflowStateViewModel. The success, result, external-link and close
 * calls go on to WorkflowCallbacks.
 */
package `in`.torvenor.sdk.kyc.workflow.interfaces

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import callbacks.WorkflowCallbacks
import com.alibaba.fastjson.JSON
import state.CameraState
import state.WorkflowState
import state.WorkflowStateViewModel

/**
 * The page's "androidKycListener". The page calls it on the web view's own thread: state is kept
 * at once, callbacks run on the main thread.
 */
class AndroidKycListener(private val workflowState: WorkflowStateViewModel, private val callbacks: WorkflowCallbacks) {
    /**
     * Posts from one thread run in the order they were queued, so the callbacks keep the page's
     * call order.
     */
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun setState(state: String) {
        // When the string fails to parse, parseObject throws before the assignment, so the
        // previous state stays.
        workflowState.stateObject = JSON.parseObject(state, WorkflowState::class.java)
    }

    @JavascriptInterface
    fun setCameraState(state: String) {
        // The camera state feeds the camera and video screens' arguments.
        workflowState.cameraStateObject = JSON.parseObject(state, CameraState::class.java)
    }

    @JavascriptInterface
    fun onSuccess() {
        main.post { callbacks.onSuccess() }
    }

    @JavascriptInterface
    fun onWorkflowResult(code: Int, lastState: String) {
        main.post { callbacks.onWorkflowResult(code, lastState) }
    }

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        main.post { callbacks.openExternalUrl(url) }
    }

    @JavascriptInterface
    fun close(code: Int, message: String) {
        main.post { callbacks.close(code, message) }
    }
}
