/*
 * Relays every collected file-pick event to the wrapped FileUpload's onFilePickRequested, one call
 * per emitted value, with no filtering.
 */
package co.belrabex.hyperkyc.ui.form

import co.belrabex.hyperkyc.ui.form.models.FormFilePickUIEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FilePickEventCollector(
    private val upload: FormFragment.FileUpload
) : FlowCollector<FormFilePickUIEvent> {

    override suspend fun emit(value: FormFilePickUIEvent) {
        upload.onFilePickRequested(value)
    }
}
