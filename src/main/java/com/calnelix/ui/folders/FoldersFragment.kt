/*
 * Shows a browsable list of folders and receipts from the receipts repository, driven by
 * FoldersViewModel LiveData. The fragment observes the entries, sorts them with entryComparator
 * and hands them to a ListAdapter. The adapter's view holders turn taps into view-model calls
 * (selectFolder, createFolder, rename, delete, edit), into a direct repository delete, or into
 * starting ReceiptActivity. Back presses are intercepted only while isAtRoot reports false, so
 * back then moves to the previous folder. The view model and name resolver are created in
 * onCreate, before onCreateView builds the adapter, and every observer is tied to
 * viewLifecycleOwner.
 */
package com.calnelix.ui.folders

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.calnelix.EntryNameResolver
import com.calnelix.R
import com.calnelix.conf.Conf
import com.calnelix.feature.receipt.ReceiptActivity
import com.calnelix.model.FolderNode
import com.calnelix.model.Node
import com.calnelix.model.ReceiptNode
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

class FoldersFragment: Fragment() {
    private lateinit var viewModel: FoldersViewModel

    private lateinit var adapter: Adapter

    private lateinit var entryNameResolver: EntryNameResolver

    /**
     * Folders always sort before receipts. Two folders compare by resolved display name, ignoring
     * case, and two receipts by shop name, ignoring case, with a null name treated as empty. For
     * example, folder "b", receipt "Aldi" and folder "A" sort as A, b, Aldi. Any other pair
     * throws.
     */
    private val entryComparator = object : Comparator<Node> {
        override fun compare(node1: Node?, node2: Node?): Int {
            return when {
                node1 is FolderNode && node2 is FolderNode ->
                    entryNameResolver.resolveName(node1).compareTo(entryNameResolver.resolveName(node2), true)

                // Exactly one side is a folder here, so the folder goes first whatever the other
                // side is.
                node1 is FolderNode -> -1
                node2 is FolderNode -> 1

                node1 is ReceiptNode && node2 is ReceiptNode ->
                    String.CASE_INSENSITIVE_ORDER.compare(node1.shopName ?: "", node2.shopName ?: "")
                else -> throw RuntimeException(
                    "Unhandled objects ${node1!!::class.java.simpleName} and ${node2!!::class.java.simpleName}"
                )
            }
        }
    }

    /**
     * The resolver needs resources, and the ViewModel is scoped to this fragment so it outlives
     * configuration changes. INITIAL_FOLDER is applied once and the arguments are then cleared, so
     * a recreated fragment does not select that folder again over the user's navigation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        entryNameResolver = EntryNameResolver(resources)

        val factory = FoldersViewModel.Factory(Conf.receiptsRepository)
        viewModel = ViewModelProvider(this, factory).get(FoldersViewModel::class.java)

        val nodeId = arguments?.getSerializable(INITIAL_FOLDER) as UUID?
        nodeId?.let {
            viewModel.selectFolder(it)
            arguments = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_folders, container, false)

        // A new adapter is made for every view, because the views are rebuilt while the view model
        // persists.
        adapter = Adapter(viewModel, entryNameResolver)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = adapter

        observeEntries()

        return view
    }

    /**
     * The layout is passed by resource id, so its EditText exists only after show(). The button
     * lambda captures the var, which is assigned right after show() and before the user can press
     * Create. Create stays disabled until the name is not blank.
     */
    private fun showFolderCreationDialog() {
        var folderNameField: EditText? = null
        val dialog = AlertDialog.Builder(requireContext())
            .setView(R.layout.create_folder_layout) // TODO - any other way to do this? Use setView(View v) instead?
            .setTitle(R.string.enter_folder_name)
            .setPositiveButton(R.string.create) { _, _ ->
                viewModel.createFolder(folderNameField!!.text.toString())
            }
            .setNegativeButton(R.string.cancel, null)
            .show()

        // This lookup must follow show(), because the dialog inflates its layout only then.
        folderNameField = dialog.findViewById<EditText>(R.id.folder_name)!!
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = false

        folderNameField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(newText: Editable) {
                // A name of only spaces keeps the button disabled. The text is still passed to
                // createFolder untrimmed.
                okButton.isEnabled = newText.toString().trim().isNotBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        folderNameField.requestFocus()
        // Forces the keyboard open, so the user can type the name right away.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Every emission is sorted into a new list before submitList, and the ListAdapter diffs it
     * against the previous one. A null emission submits null, which clears the list.
     */
    private fun observeEntries() {
        viewModel.getEntries().observe(viewLifecycleOwner, Observer {
            adapter.submitList(it?.sortedWith(entryComparator))
        })
    }

    /**
     * The callback starts disabled and its enabled state follows isAtRoot. Registering it with
     * viewLifecycleOwner removes it when the view is destroyed.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val onBackPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                viewModel.goToPreviousFolder()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)

        observeIsAtRoot(onBackPressedCallback)

        // Sets a default title first; observeCurrentFolder then overwrites it with the name of the
        // folder once one is emitted.
        requireActivity().title = getString(R.string.folders)
        observeCurrentFolder()
    }

    private fun observeIsAtRoot(onBackPressedCallback: OnBackPressedCallback) {
        viewModel.isAtRoot().observe(viewLifecycleOwner, Observer {
            // If we're not at root, then back button actually goes to previous folder. If we're at root,
            // then we handle the back event normally, i.e. close the activity.
            onBackPressedCallback.isEnabled = !it
        })
    }

    /**
     * A null current folder, as at the root, shows the generic folders title.
     */
    private fun observeCurrentFolder() {
        viewModel.currentFolder.observe(viewLifecycleOwner, Observer {
            requireActivity().title = it?.let { folder -> entryNameResolver.resolveName(folder) }
                ?: getString(R.string.folders)
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.folders, menu)

        val item: MenuItem = menu.findItem(R.id.action_create_folder)
        // Tints the create-folder icon white with SRC_ATOP, which keeps the icon's shape and
        // replaces its colour.
        item.icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create_folder -> {
                showFolderCreationDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * The argument under this key is read as a Serializable UUID.
         */
        const val INITIAL_FOLDER = "initial_folder"
    }

    /**
     * Renders two view types, folders and receipts. The holders are inner classes, so they can
     * reach getItem and the adapter's viewModel and resolver.
     */
    class Adapter(private val viewModel: FoldersViewModel, private val entryNameResolver: EntryNameResolver) :
        ListAdapter<Node, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            return when (viewType) {
                VIEW_TYPE_FOLDER -> {
                    val view = inflater.inflate(R.layout.folder_entry, parent, false)
                    FolderViewHolder(view)
                }
                VIEW_TYPE_RECEIPT -> {
                    val view = inflater.inflate(R.layout.receipt_entry, parent, false)
                    ReceiptViewHolder(view)
                }
                else -> throw IllegalArgumentException("Unhandled view type $viewType")
            }
        }

        /**
         * Any node that is not a FolderNode is given the receipt type, so onCreateViewHolder only
         * throws for a type this method never returns.
         */
        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)) {
                is FolderNode -> VIEW_TYPE_FOLDER
                else -> VIEW_TYPE_RECEIPT
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = getItem(position)
            // The casts match because getItemViewType chose the holder from the same node. A node
            // that is neither type is left unbound.
            when (entry) {
                is FolderNode -> bindFolderViewHolder(holder as FolderViewHolder, entry)
                is ReceiptNode -> bindReceiptViewHolder(holder as ReceiptViewHolder, entry)
            }
        }

        private fun bindFolderViewHolder(holder: FolderViewHolder, item: FolderNode) {
            holder.nameView.text = entryNameResolver.resolveName(item)
        }

        private fun bindReceiptViewHolder(holder: ReceiptViewHolder, receipt: ReceiptNode) {
            holder.notesView.text = receipt.notes
            holder.shopNameView.text = receipt.shopName
            // The amount is shown as euros with two decimals in the default locale: 12.5 becomes
            // "€12.50", or "€12,50" in a locale that uses a decimal comma. A null amount sets null
            // text, which shows as empty.
            holder.amountView.text = receipt.amount?.let { "\u20ac%.2f".format(Locale.getDefault(), it) }
            // Glide loads the photo asynchronously into the recycled ImageView and replaces any
            // image still pending for that view.
            Glide.with(holder.itemView)
                .load(receipt.photoPath)
                .into(holder.photoView)
        }

        companion object {
            /**
             * Items match by equals. Because contents never count as the same, every item present
             * in both lists is rebound on each submit, so a change such as a rename is shown even
             * when equals still holds.
             */
            private val DIFF_CALLBACK: DiffUtil.ItemCallback<Node> = object : DiffUtil.ItemCallback<Node>() {
                override fun areItemsTheSame(oldItem: Node, newItem: Node): Boolean {
                    return oldItem == newItem
                }

                override fun areContentsTheSame(oldItem: Node, newItem: Node): Boolean = false
            }

            private const val VIEW_TYPE_FOLDER = 0

            private const val VIEW_TYPE_RECEIPT = 1
        }

        /**
         * The click listeners are set once in init and read adapterPosition at click time, so they
         * act on whatever item the holder shows then. NO_POSITION occurs while the item is being
         * removed or the list relaid out, and such clicks are ignored.
         */
        inner class FolderViewHolder(v: View): RecyclerView.ViewHolder(v) {
            val nameView: TextView = v.findViewById(R.id.folder_name)

            private val optionsMenu: View = v.findViewById(R.id.options)

            init {
                setUpClickListener()
                setUpOptionsMenu()
            }

            private fun setUpClickListener() {
                itemView.setOnClickListener {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    val item: FolderNode? = getItem(position) as FolderNode?

                    viewModel.selectFolder(item?.id)
                }
            }

            private fun setUpOptionsMenu() {
                optionsMenu.setOnClickListener {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    // The node is captured when the menu opens, so Rename and Delete act on that
                    // node even if the list changes before an item is picked.
                    val item: FolderNode = getItem(position) as FolderNode

                    val menu = PopupMenu(it.context, optionsMenu)
                    val rename = menu.menu.add(R.string.rename)
                    val delete = menu.menu.add(R.string.delete)

                    menu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem) {
                            rename -> {
                                showRenameDialog(item)
                                true
                            }
                            delete -> {
                                showDeleteConfirmationDialog(item)
                                true
                            }
                            else -> false
                        }
                    }

                    menu.show()
                }
            }

            /**
             * The field is prefilled with the resolved name and fully selected, so typing replaces
             * it. Rename stays disabled until the text is not blank and differs from
             * toRename.name.
             */
            private fun showRenameDialog(toRename: FolderNode) {
                var folderNameField: EditText? = null
                val dialog = AlertDialog.Builder(itemView.context)
                    .setView(R.layout.create_folder_layout) // TODO - any other way to do this? Use setView(View v) instead?
                    .setTitle(R.string.enter_folder_name)
                    .setPositiveButton(R.string.rename) { _, _ -> viewModel.rename(toRename, folderNameField!!.text.toString()) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()

                folderNameField = dialog.findViewById<EditText>(R.id.folder_name)!!
                folderNameField.setText(entryNameResolver.resolveName(toRename))
                folderNameField.setSelection(0, entryNameResolver.resolveName(toRename).length)

                val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton.isEnabled = false

                folderNameField.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(newText: Editable) {
                        val newTextString = newText.toString()
                        // The check is against the raw name, without trimming: with the name
                        // "Food", typing "Food" keeps the button disabled, while "Food " enables
                        // it.
                        okButton.isEnabled = newTextString.trim().isNotBlank() && newTextString != toRename.name
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })

                folderNameField.requestFocus()
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }

            /**
             * Deletion goes through the view model only after the user confirms.
             */
            private fun showDeleteConfirmationDialog(toDelete: FolderNode) {
                AlertDialog.Builder(itemView.context)
                    .setMessage(R.string.delete_confirmation)
                    .setPositiveButton(R.string.delete) { _, _ -> viewModel.delete(toDelete) }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }

        /**
         * Shows one receipt's photo, amount, shop and notes. A tap opens ReceiptActivity with the
         * receipt, and the options menu offers Edit and Delete. The click handling mirrors
         * FolderViewHolder.
         */
        inner class ReceiptViewHolder(v: View): RecyclerView.ViewHolder(v) {
            val photoView: ImageView = v.findViewById(R.id.photo)
            val amountView: TextView = v.findViewById(R.id.amount)
            val shopNameView: TextView = v.findViewById(R.id.shop_name)
            val notesView: TextView = v.findViewById(R.id.notes)

            private val optionsMenu = v.findViewById<View>(R.id.options)

            init {
                setUpClickListener()
                setUpOptionsMenu()
            }

            private fun setUpClickListener() {
                itemView.setOnClickListener {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    val item: ReceiptNode = getItem(position) as ReceiptNode

                    // The whole ReceiptNode is passed as an extra under ReceiptActivity.RECEIPT.
                    val intent = Intent(itemView.context, ReceiptActivity::class.java)
                    intent.putExtra(ReceiptActivity.RECEIPT, item)
                    itemView.context.startActivity(intent)
                }
            }

            private fun setUpOptionsMenu() {
                optionsMenu.setOnClickListener {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }

                    val item = getItem(position) as ReceiptNode

                    val menu = PopupMenu(it.context, optionsMenu)
                    val edit = menu.menu.add(R.string.edit)
                    val delete = menu.menu.add(R.string.delete)

                    menu.setOnMenuItemClickListener { menuItem ->
                        when (menuItem) {
                            edit -> {
                                showEditDialog(item)
                                true
                            }
                            delete -> {
                                showDeleteDialog(item)
                                true
                            }
                            else -> false
                        }
                    }

                    menu.show()
                }
            }

            /**
             * Builds a dialog from photo_details and fills it after show(). On Save it reads the
             * fields and the spinner, copies the receipt with the new amount, shop name and notes,
             * and passes the chosen folder id to viewModel.edit. The spinner lists
             * getFullFolderNames pairs, and the FolderNode half may be null.
             */
            private fun showEditDialog(receipt: ReceiptNode) {
                var dialog: AlertDialog? = null

                val spinnerOptions = ArrayList<Pair<FolderNode?, String>>()
                spinnerOptions.addAll(Conf.receiptsRepository.getFullFolderNames())

                // Shows only the full folder name instead of Pair#toString
                val adapter = object : ArrayAdapter<Pair<FolderNode?, String>>(
                    itemView.context, android.R.layout.simple_spinner_dropdown_item, spinnerOptions
                ) {
                    // getView delegates to getDropDownView, so the closed spinner uses the same
                    // row layout and label as the dropdown.
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getDropDownView(position, convertView, parent) as TextView
                        view.text = getItem(position)!!.second
                        return view
                    }

                    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getDropDownView(position, convertView, parent) as TextView
                        view.text = getItem(position)!!.second
                        return view
                    }
                }

                var folderSpinner: Spinner? = null

                dialog = AlertDialog.Builder(itemView.context)
                    .setView(R.layout.photo_details)
                    .setTitle(R.string.enter_details)
                    .setPositiveButton(R.string.save) { _, _ ->
                        run {
                            // Blank fields become null, and so does an amount that cannot be
                            // parsed. All three reads happen only when Save is pressed, long after
                            // the dialog was assigned.
                            val amount = readAmount(dialog!!.findViewById(R.id.amount)!!)
                            val shopName = readShopName(dialog!!.findViewById(R.id.shop_name)!!)
                            val notes = readNotes(dialog!!.findViewById(R.id.notes)!!)

                            // A pair with a null FolderNode yields a null folderId.
                            val folderId = (folderSpinner!!.selectedItem as Pair<FolderNode?, *>).first?.id

                            val updatedReceipt = receipt.copy(amount = amount, shopName = shopName, notes = notes)
                            viewModel.edit(updatedReceipt, folderId)

                            Toast.makeText(itemView.context, R.string.receipt_saved, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()

                // Fill in original details
                dialog!!.findViewById<TextView>(R.id.amount)!!.text = receipt.amount?.toString()
                dialog.findViewById<TextView>(R.id.shop_name)!!.text = receipt.shopName
                dialog.findViewById<TextView>(R.id.notes)!!.text = receipt.notes

                // Setup folder spinner
                folderSpinner = dialog.findViewById<Spinner>(R.id.folder_to_save_to)!!
                folderSpinner.adapter = adapter
                // Select current folder
                val currentFolderIndex = Conf.receiptsRepository.getFullFolderNames()
                    .indexOfFirst { it.first?.children?.contains(receipt) == true }
                folderSpinner.setSelection(currentFolderIndex)
            }

            /**
             * This delete calls Conf.receiptsRepository directly rather than the view model, then
             * shows a toast.
             */
            private fun showDeleteDialog(receipt: ReceiptNode) {
                AlertDialog.Builder(itemView.context)
                    .setMessage(R.string.delete_confirmation)
                    .setPositiveButton(R.string.delete) { _, _ ->
                        run {
                            Conf.receiptsRepository.delete(receipt)
                            Toast.makeText(itemView.context, R.string.receipt_deleted, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }

            private fun readAmount(amountField: EditText): Double? {
                val amountString = amountField.text.toString()
                return if (amountString.isNotBlank()) amountString.toDoubleOrNull() else null
            }

            /**
             * A name of only spaces becomes null. Any other text is kept untrimmed.
             */
            private fun readShopName(shopNameField: EditText): String? {
                val shopName = shopNameField.text.toString()
                return if (shopName.isNotBlank()) shopName else null
            }

            /**
             * Same rule as readShopName: blank notes become null, anything else is kept as typed.
             */
            private fun readNotes(notesField: EditText): String? {
                val notes = notesField.text.toString()
                return if (notes.isNotBlank()) notes else null
            }
        }
    }
}
