/*
 * Holds the state behind a form screen: the form config, a stream of file-pick requests and the
 * latest picked file. A pick request goes out through pickEventFlow, and the file that comes back
 * is published through pickResult.
 */
package form

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belrabex.hyperkyc.data.models.WorkflowModule
import co.belrabex.hyperkyc.ui.form.models.FormFilePickUIEvent
import co.belrabex.hyperkyc.ui.form.models.PickedFile
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import filepick.PickResult

internal class FormViewModel: ViewModel() {

    /** The form the input screen shows. */
    var config: InputConfig? = null

    // File Pick
    private val pickEvents: MutableSharedFlow<FormFilePickUIEvent> = MutableSharedFlow()
    /**
     * With no replay or buffer, an emit waits until every current collector takes it, and a
     * request made while nothing collects is dropped.
     */
    val pickEventFlow: SharedFlow<FormFilePickUIEvent> = pickEvents
    private val mutablePickResult = MutableLiveData<PickResult>()
    val pickResult: LiveData<PickResult> = mutablePickResult

    fun performFileTypePick(supportedFile: WorkflowModule.Properties.Section.Component.SupportedFile) =
        viewModelScope.launch {
            pickEvents.emit(FormFilePickUIEvent(supportedFile))
        }

    fun onFilePicked(pickedFile: PickedFile) {
        // Setting value must happen on the main thread, and LiveData keeps only this latest
        // result, so a later pick replaces an earlier one.
        mutablePickResult.value = PickResult(pickedFile)
    }


}
