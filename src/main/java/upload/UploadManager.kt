package upload

/** The file the upload step sends: where to, which file, and whether it is saved yet. */
class UploadManager private constructor() {
    var uploadUrl: String? = null
    var filePath: String? = null
    var isUploadReady = false
    private var onFileSaved: (() -> Unit)? = null

    fun setOnFileSaved(listener: () -> Unit) {
        onFileSaved = listener
    }

    /** A picked or captured file is saved at [path]: it is ready, and a waiting upload step goes on. */
    fun fileSaved(path: String) {
        filePath = path
        isUploadReady = true
        onFileSaved?.invoke()
        onFileSaved = null
    }

    companion object {
        private val instance = UploadManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
