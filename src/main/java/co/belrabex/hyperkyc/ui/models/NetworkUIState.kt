package co.belrabex.hyperkyc.ui.models

/** The state of a config load as the screen shows it. */
sealed class NetworkUIState<out T> {
    object Loading : NetworkUIState<Nothing>()
    data class Success<T>(val data: T) : NetworkUIState<T>()
    object Failed : NetworkUIState<Nothing>()
}
