/*
 * Singleton callback that receives a list of picked files and does nothing with it.
 */
package co.belrabex.hyperkyc.ui.form

import co.belrabex.hyperkyc.ui.form.models.PickedFile

internal object IgnorePickedFilesLambda : (List<PickedFile>) -> Unit {
    override fun invoke(value: List<PickedFile>) = Unit
}
