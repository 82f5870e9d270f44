package callbacks

/** What the workflow page asks of the fragment that hosts it (through AndroidKycListener). */
interface WorkflowCallbacks {
    fun onSuccess()
    fun onWorkflowResult(code: Int, lastState: String)
    fun openExternalUrl(url: String)
    fun close(code: Int, message: String)
}
