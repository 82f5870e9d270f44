/*
 * Processes a batch of picked files one at a time inside the fragment's lifecycle scope. For each
 * file it resolves metadata, maps the extension to a supported type, copies the content under
 * destDir, records the local path and marks the file Success. If any step throws, the file is
 * marked Error instead. In both cases the adapter row with the same uri is then replaced with the
 * updated file.
 */
package co.belrabex.hyperkyc.ui.form

import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.ui.form.models.PickedFile
import java.io.File
import kotlinx.coroutines.launch
import utils.copyUriToFile
import utils.runFileIo
import utils.runTask
import utils.runUiUpdate

internal class PickedFilesConsumerLambda(
    private val fragment: FormFragment,
    private val picked: List<PickedFile>,
    private val upload: FormFragment.FileUpload,
    private val destDir: File,
) : (List<PickedFile>) -> Unit {

    override fun invoke(value: List<PickedFile>) {
        fragment.lifecycleScope.launch {
            picked.forEach { pickedFile ->
                runTask {
                    runCatching {
                        pickedFile.initMetadata(fragment.requireContext(), upload.component) {
                            with(fragment) { this@initMetadata.resolveMetadata() }
                        }
                        pickedFile.extension?.let {
                            pickedFile.type = findSupportedType(upload, it)
                        }
                        runFileIo {
                            fileInside(destDir, pickedFile.name!!).also {
                                copyUriToFile(pickedFile.uri!!, fragment.requireContext(), it)
                                pickedFile.localPath = it.path
                            }
                        }
                        runUiUpdate {
                            pickedFile.state = PickedFile.State.Success
                        }
                    }.onFailure { exception ->
                        val message = exception.message ?: pickedFile.uri?.let {
                            "Error loading file: ${pickedFile.name ?: it}"
                        }
                        // The message falls back to "Error loading file: <name or uri>" only when
                        // the exception has no message of its own, and it stays null when the uri
                        // is null too.
                        runUiUpdate {
                            pickedFile.state = PickedFile.State.Error(message)
                        }
                    }
                    // This runs after both the success and the failure branch, so the adapter row
                    // matched by uri receives whichever state was just set.
                    runUiUpdate {
                        upload.pickedFilesAdapter.updateItem({
                            it.uri == pickedFile.uri
                        }, pickedFile)
                    }
                }
            }
        }
    }

    private fun fileInside(dir: File, name: String): File {
        val file = File(dir, name)
        // Canonical paths resolve ".." segments, so a name like "../x" lands outside dir and
        // require throws. In invoke, runCatching catches that, and the file ends up in Error
        // state.
        require(file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            "Invalid file name: $name"
        }
        return file
    }

    // Throws NoSuchElementException when no supported file lists the extension
    private fun findSupportedType(upload: FormFragment.FileUpload, extension: String): String? {
        // Returns null when the component lists no supported files, and that null is assigned to
        // pickedFile.type.
        val supportedFiles = upload.component.supportedFiles
            ?: return null

        return supportedFiles.first { extension in it.extensions }.type
    }
}
