package co.belrabex.hyperkyc.ui.form.models

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component.SupportedFile

/** The user asked to pick files of [supportedFile]'s type. */
data class FormFilePickUIEvent(val supportedFile: SupportedFile)

/** A file picked for a form's file field: where it came from, what it is, and how its copy went. */
data class PickedFile(val uri: Uri?) {
    var name: String? = null
    var extension: String? = null
    var type: String? = null
    var localPath: String? = null
    var state: State = State.Loading

    sealed class State {
        object Loading : State()
        object Success : State()
        data class Error(val message: String?) : State()
    }

    fun hasError() = state is State.Error

    /** Reads the display name the picker gives (else the uri's last segment), then lets [resolve] work out the rest. */
    fun initMetadata(context: Context, component: Component, resolve: PickedFile.() -> Unit) {
        name = context.contentResolver.query(uri!!, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment
        resolve()
    }
}
