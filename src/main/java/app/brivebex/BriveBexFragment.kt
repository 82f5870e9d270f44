package app.brivebex

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import co.belrabex.hypersnapsdk.components.camera.HVFacePreview
import kotlinx.coroutines.launch
import res.R
import uistate.UIState

/**
 * A video statement step's screen: the face preview, the statement to read aloud and its time.
 * Each statement runs and is checked; a pass goes on to the next one, a failure restarts while
 * retries remain. At the end the statement log is sent.
 */
class BriveBexFragment(val state: UIState.BriveBex) : Fragment(R.layout.hk_fragment_brivebex) {
    private val mainVM: LoadingViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel = BriveBexViewModel(state, mainVM)
        val preview = view.findViewById<HVFacePreview>(R.id.hvFacePreview)!!
        val statementView = view.findViewById<TextView>(R.id.tvStatement)!!
        val timerView = view.findViewById<TextView>(R.id.tvTimer)!!
        viewLifecycleOwner.lifecycleScope.launch { viewModel.observeUiState(preview) }
        viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                if (!viewModel.isEndOfStatements()) {
                    if (!viewModel.isStatementEnabled()) {
                        viewModel.startStatementFlow()
                        continue
                    }
                    val text = viewModel.replaceTemplateVars(viewModel.getCurrentStatement()?.text).orEmpty()
                    statementView.text = text
                    viewModel.setSpokenText(text)
                    timerView.visibility = if (viewModel.isDisplayTimer()) View.VISIBLE else View.GONE
                    timerView.text = (viewModel.getDuration() / 1000).toString()
                    viewModel.startStatement(requireContext(), preview)
                }
                when {
                    viewModel.evaluate() -> if (viewModel.isEndOfStatements()) break else viewModel.startStatementFlow()
                    !viewModel.moveToNextStatement() -> break
                }
            }
            viewModel.sendStatementLog()
        }
    }
}
