package upload

/** The file the upload step sends (issue 18): where to, which file, and whether it is saved yet. */
class UploadManager private constructor() {
    var uploadUrl: String? = null
    var filePath: String? = null
    var isUploadReady = false
    private var onFileSaved: (() -> Unit)? = null

    fun setOnFileSaved(listener: () -> Unit) {
        onFileSaved = listener
    }

    companion object {
        private val instance = UploadManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
