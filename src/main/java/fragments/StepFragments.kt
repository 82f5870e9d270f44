package fragments

import androidx.fragment.app.Fragment
import co.belrabex.hyperkyc.data.models.WorkflowModule
import form.InputConfig

// The screens of the UI, input and upload steps; issue 18 gives them their views.

class UIFragment(val module: WorkflowModule.UIModule) : Fragment()

class AlternateUIFragment(val module: WorkflowModule.UIModule) : Fragment()

class InputFragment(val config: InputConfig) : Fragment()

class UploadFragment(val module: WorkflowModule.UploadModule) : Fragment()
