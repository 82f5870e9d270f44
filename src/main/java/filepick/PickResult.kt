package filepick

import co.belrabex.hyperkyc.ui.form.models.PickedFile

/** A form file that has been picked and copied. */
data class PickResult(val pickedFile: PickedFile)
