/*
 * Builds a form screen from the workflow config held in the activity-scoped form view model. Each
 * section adds a title view, then an EditText per component or, for components of type "file", a
 * file list run by a FileUpload. A file field's add button asks the view model for a pick, and
 * each field collects the view model's pick events. The field that opens the document picker
 * stores itself in pickingUpload, so the picker's result is routed back to it. On submit, typed
 * text and the local paths of files in the Success state are stored under the config id in the
 * LoadingViewModel, then the flow moves on.
 */
package co.belrabex.hyperkyc.ui.form

import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.RecyclerView
import app.brivebex.LoadingViewModel
import app.views.FileListBinding
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.data.models.WorkflowModule.Properties.Section.Component
import co.belrabex.hyperkyc.databinding.HkFragmentFormBinding
import co.belrabex.hyperkyc.ui.form.models.FormFilePickUIEvent
import co.belrabex.hyperkyc.ui.form.models.PickedFile
import co.belrabex.hypersnapsdk.model.TextFonts
import co.belrabex.hypersnapsdk.model.TextWeights
import form.FormViewModel
import java.io.File
import kotlinx.coroutines.launch
import upload.UploadManager
import utils.dp

internal class FormFragment : Fragment(R.layout.hk_fragment_form) {

    private val binding by viewBinding(FormBindingFactory)

    /**
     * Both view model properties look up FormViewModel by class in the activity's ViewModelStore
     * with the activity's default factory, so they resolve to one shared instance. Picks are
     * requested through formViewModel, while pick events are read from fileReviewViewModel.
     */
    private val formViewModel: FormViewModel by createViewModelLazy(
        FormViewModel::class,
        storeProducer = ActivityStoreSupplier(this),
        factoryProducer = ActivityFactorySupplier(this),
    )
    private val fileReviewViewModel: FormViewModel by createViewModelLazy(
        FormViewModel::class,
        storeProducer = ActivityStoreProvider(this),
        factoryProducer = ActivityFactoryProvider(this),
    )
    private val mainVM: LoadingViewModel by activityViewModels()

    /** The file field whose pick is under way, and the picker that answers it. */
    private var pickingUpload: FileUpload? = null
    /**
     * Registered in a property initializer so that registration happens before the fragment
     * starts, as the Activity Result API requires. A cancelled pick delivers an empty list, and a
     * result arriving with no pending field is dropped.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        pickingUpload?.onFilesPicked(uris)
    }

    /**
     * Shows each section's title and components (a text field, or a file field's list), and on
     * submit records the values and copied files as the step's result, hands the first file to the
     * upload step and moves the flow on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a config nothing is built and the submit button gets no listener.
        val config = formViewModel.config ?: return
        // Both maps are keyed by component id, so a repeated id replaces the earlier entry; its
        // view stays on screen but is not read on submit.
        val fields = mutableMapOf<String, EditText>()
        val uploads = mutableMapOf<String, FileUpload>()
        config.sections.orEmpty().forEach { section ->
            binding.llSections.addView(TextView(requireContext()).apply { text = section.title })
            section.components.forEach { component ->
                if (component.type == "file") {
                    val list = FileListBinding.bind(layoutInflater.inflate(R.layout.hk_layout_file_list, binding.llSections, false))
                    binding.llSections.addView(list.root)
                    val upload = FileUpload(this, component, list)
                    // Collection runs in the view lifecycle scope and stops when the view is
                    // destroyed. this@FormFragment is needed because inside launch, this is the
                    // coroutine scope.
                    viewLifecycleOwner.lifecycleScope.launch { upload.collectPickEvents(this@FormFragment, upload) }
                    uploads[component.id] = upload
                } else {
                    fields[component.id] = EditText(requireContext()).apply { hint = component.title }
                    binding.llSections.addView(fields[component.id])
                }
            }
        }
        binding.btnSubmit.setOnClickListener {
            // Only files in Success count. For example, a field with one copied file and one still
            // loading submits a one-element list.
            val files = uploads.mapValues { (_, upload) -> upload.files.map { it.localPath } }
            // Text values and file lists share the component-id key space; on a clash, plus keeps
            // the right-hand file list.
            mainVM.hyperKycData.inputResults[config.id] = fields.mapValues { it.value.text.toString() } + files
            // mutableMapOf keeps insertion order, so this is the first successful file of the
            // earliest-added file field. With no files, nothing is sent.
            files.values.flatten().firstOrNull()?.let { UploadManager.getInstance().fileSaved(it) }
            // Results are stored before flowForward is called.
            mainVM.flowForward()
        }
    }

    /** The extension is what follows the name's last dot. */
    fun PickedFile.resolveMetadata() {
        // For example, "scan.front.pdf" gives "pdf". "README" and "archive." both give an empty
        // string, which becomes null, as does a null name.
        extension = name?.substringAfterLast('.', "")?.ifEmpty { null }
    }

    /**
     * Lazy producers for createViewModelLazy that resolve the activity on each call, so they must
     * only run while the fragment is attached. The Supplier pair below returns the same values.
     */
    class ActivityFactoryProvider(val fragment: Fragment) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory {
            return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }

    class ActivityStoreProvider(val fragment: Fragment) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore {
            return fragment.requireActivity().viewModelStore
        }
    }

    class ActivityFactorySupplier(val fragment: Fragment) : () -> ViewModelProvider.Factory {
        override fun invoke(): ViewModelProvider.Factory {
            return fragment.requireActivity().defaultViewModelProviderFactory
        }
    }

    class ActivityStoreSupplier(val fragment: Fragment) : () -> ViewModelStore {
        override fun invoke(): ViewModelStore {
            return fragment.requireActivity().viewModelStore
        }
    }

    /**
     * Picks the title weight from TextWeights; the next three objects pick the title font and the
     * description weight and font in the same way.
     */
    object TitleFontWeightGetter : (TextWeights) -> String {
        override fun invoke(weights: TextWeights): String {
            return weights.titleTextWeight
        }

    }

    object TitleFontFamilyGetter : (TextFonts) -> String {
        override fun invoke(fonts: TextFonts): String {
            return fonts.titleTextFont
        }

    }

    object DescriptionFontWeightGetter : (TextWeights) -> String {
        override fun invoke(weights: TextWeights): String {
            return weights.descriptionTextWeight
        }

    }

    object DescriptionFontFamilyGetter : (TextFonts) -> String {
        override fun invoke(fonts: TextFonts): String {
            return fonts.descriptionTextFont
        }
    }

    /**
     * Used by viewBinding to bind the fragment's already inflated layout.
     */
    object FormBindingFactory : (View) -> HkFragmentFormBinding {
        override fun invoke(viewItem: View): HkFragmentFormBinding {
            return HkFragmentFormBinding.bind(viewItem)
        }

    }

    /**
     * Compares by uri only, so two entries for the same document match even if their other fields
     * differ.
     */
    object FilesSameUriCheck : (PickedFile, PickedFile) -> Boolean {
        override fun invoke(first: PickedFile, second: PickedFile): Boolean {
            return first.uri == second.uri
        }
    }

    /**
     * Uses PickedFile's equals rather than only the uri.
     */
    object FilesSameContentCheck : (PickedFile, PickedFile) -> Boolean {
        override fun invoke(first: PickedFile, second: PickedFile): Boolean {
            return first == second
        }
    }

    object FileListSorter : (List<PickedFile>) -> (List<PickedFile>) {
        override fun invoke(files: List<PickedFile>): List<PickedFile> {
            // sortedWith is stable, so each group keeps its earlier order. Because the add-button
            // entry is first among the invalid entries, it stays at index 0 after every submit.
            return files.sortedWith(FileValidityComparator())
        }
    }

    object FileViewTypeMapper : (Int) -> Int {
        override fun invoke(position: Int): Int {
            // Position 0 is taken as the add button (type 10) and any other position as a file
            // (type 11); this relies on the sort keeping the add button first.
            return if (position == 0) 10 else 11
        }
    }

    object FileItemViewBinder : (RecyclerView.ViewHolder, PickedFile) -> Unit {
        override fun invoke(
            viewHolder: RecyclerView.ViewHolder,
            data: PickedFile
        ) {
            // Holders of any other type are left unbound.
            when (viewHolder) {
                is FileUpload.AddButtonViewHolder -> {
                    viewHolder.bindAddButton()
                }
                is FileUpload.FileViewHolder -> {
                    viewHolder.bind(data)
                }
            }
        }

    }

    object FileItemLayoutSelector : (Int) -> Int {
        override fun invoke(viewType: Int): Int {
            // Must agree with onCreateViewHolder, which picks the holder class from the same type
            // 10.
            return if (viewType == 10) R.layout.hk_rv_item_form_add_file else R.layout.hk_rv_item_form_file
        }

    }

    // Adds a right-hand gap after every item except the last one
    class FileItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // For example, with 3 items, positions 0 and 1 get a 6dp right offset and position 2
            // gets none. The adapter must be set, or !! throws.
            val offset = 6.dp
            val itemAdapterPosition: Int = parent.getChildAdapterPosition(view)
            val itemCount = parent.adapter!!.itemCount
            if ((itemAdapterPosition == 0 && itemCount == 1) ||
                (itemAdapterPosition >= itemCount - 1)
            ) {
                outRect.set(0, 0, 0, 0)
            } else {
                outRect.set(0, 0, offset, 0)
            }
        }
    }

    class SameUriPredicate(val file: PickedFile) : (PickedFile) -> Boolean {
        /**
         * As updateItem's matcher, this makes only the first item with an equal uri get replaced.
         */
        override fun invoke(other: PickedFile): Boolean = other.uri == file.uri
    }

    // Files without a uri or with an error sort before usable ones
    class FileValidityComparator : Comparator<PickedFile> {
        override fun compare(o1: PickedFile?, o2: PickedFile?): Int {
            // A null argument throws through !!.
            val first = o1!!.uri != null && !o1.hasError()
            val second = o2!!.uri != null && !o2.hasError()
            // false sorts before true. For example, the add-button entry (null uri) compared with
            // a copied file gives -1, so the add button stays ahead.
            return first.compareTo(second)
        }
    }

    /** A file field: its add button and picked files in [list], each copied into the app's folder. */
    class FileUpload(private val fragment: FormFragment, val component: Component, list: FileListBinding) {
        val pickedFilesAdapter = PickedFilesAdapter()
        /**
         * Recomputed on each read from the adapter's current items, leaving out entries that are
         * loading or in error.
         */
        val files get() = pickedFilesAdapter.items.filter { it.state == PickedFile.State.Success }

        /**
         * Runs when onViewCreated creates the field, before any pick can be made.
         */
        init {
            list.tvTitle.text = component.title
            list.rvFiles.adapter = pickedFilesAdapter
            list.rvFiles.addItemDecoration(FileItemSpacingDecoration())
        }

        suspend fun collectPickEvents(fragment: FormFragment, fileUpload: FileUpload) {
            // Suspends until the view's scope is cancelled. Every file field collects the same
            // flow, each with its own collector.
            fragment.fileReviewViewModel.pickEventFlow.collect(
                FilePickEventCollector(fileUpload)
            )
        }

        /** Opens the picker for the event's file type when it is one of this field's. */
        fun onFilePickRequested(event: FormFilePickUIEvent) {
            // A null supportedFiles counts as empty, so such a field never opens the picker.
            if (event.supportedFile !in component.supportedFiles.orEmpty()) return
            // Set before launching so that the picker's callback reaches this field.
            fragment.pickingUpload = this
            fragment.filePicker.launch(event.supportedFile.extensions.map {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) ?: "*/*"
            }.toTypedArray())
        }

        fun onFilesPicked(uris: List<Uri>) {
            val picked = uris.map(::PickedFile)
            // New entries are added and sorted before copying starts so that later updates have a
            // row to match; updateItem does nothing when no row matches.
            pickedFilesAdapter.submit(pickedFilesAdapter.items + picked)
            // Each component id gets its own folder under filesDir; mkdirs leaves an existing
            // folder as it is.
            val destDir = File(fragment.requireContext().filesDir, component.id).apply { mkdirs() }
            // Only the newly picked entries are passed on, not the field's earlier files.
            PickedFilesConsumerLambda(fragment, picked, this, destDir).invoke(picked)
        }

        inner class AddButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bindAddButton() = itemView.setOnClickListener {
                // supportedFiles must be non-null and non-empty here, because !! and first() throw
                // otherwise. Only the first supported type is requested.
                fragment.formViewModel.performFileTypePick(component.supportedFiles!!.first())
            }
        }

        class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bind(file: PickedFile) {
                // The file layout must contain tvFileName and tvFileState, or !! throws.
                itemView.findViewById<TextView>(R.id.tvFileName)!!.text = file.name
                itemView.findViewById<TextView>(R.id.tvFileState)!!.text = when (val state = file.state) {
                    is PickedFile.State.Error -> state.message
                    PickedFile.State.Success -> itemView.context.getString(R.string.hk_file_ready)
                    PickedFile.State.Loading -> itemView.context.getString(R.string.hk_file_loading)
                }
            }
        }

        /** The add button (a file without uri, first) and the picked files. */
        inner class PickedFilesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            /**
             * Starts with the add-button entry alone.
             */
            var items = listOf(PickedFile(null))

            fun submit(list: List<PickedFile>) {
                items = FileListSorter(list)
                // A full refresh, since sorting can move any row.
                notifyDataSetChanged()
            }

            fun updateItem(matches: (PickedFile) -> Boolean, file: PickedFile) {
                val position = items.indexOfFirst(matches)
                if (position < 0) return
                // The entry is replaced in place without re-sorting, so a file that turns to an
                // error keeps its position.
                items = items.toMutableList().also { it[position] = file }
                notifyItemChanged(position)
            }

            override fun getItemCount() = items.size

            override fun getItemViewType(position: Int) = FileViewTypeMapper(position)

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(FileItemLayoutSelector(viewType), parent, false)
                // The holder class follows the same type 10 as the layout, so the two stay
                // matched.
                return if (viewType == 10) AddButtonViewHolder(view) else FileViewHolder(view)
            }

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
                FileItemViewBinder(holder, items[position])
        }
    }
}
