/*
 * Keeps a tree of folders and receipts in a LiveData list of root nodes and saves it as one JSON
 * string in SharedPreferences. Every change rebuilds the path down to the target with new
 * FolderNode instances, publishes the new list, then rewrites the whole tree. Targets are found
 * with ==, so matching depends on how the node types define equality. Construction seeds three
 * default folders on first run, then loads the stored tree.
 */
package com.calnelix

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.calnelix.model.FolderNode
import com.calnelix.model.Node
import com.calnelix.model.ReceiptNode
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReceiptsRepository(private val sharedPreferences: SharedPreferences, private val picturesDir: File, private val nameResolver: EntryNameResolver) {
    companion object {
        private const val ENTRIES_STRUCTURE = "entries_structure"
        private const val CREATED_DEFAULT_FOLDERS = "created_default_folders"

        /**
         * These markers are saved as ordinary folder names; getFullFolderNames shows them only
         * through nameResolver.
         */
        const val DEFAULT_FOLDER_SHOPS = "___SHOPS___"
        const val DEFAULT_FOLDER_FOOD = "___FOOD___"
        const val DEFAULT_FOLDER_OTHER = "___OTHER___"

        /**
         * Flattens the forest breadth-first by using toExpand as a queue. For example, roots [A,
         * B] where A has child C give [A, B, C], not [A, C, B].
         */
        fun expand(rootEntries: List<Node>): List<Node> {
            val expanded = mutableListOf<Node>()
            val toExpand = mutableListOf<Node>()

            toExpand.addAll(rootEntries)

            while (toExpand.isNotEmpty()) {
                val entry = toExpand.removeAt(0)

                expanded.add(entry)
                toExpand.addAll(entry.children)
            }

            return expanded
        }
    }

    private val _entries: MutableLiveData<List<Node>> = MutableLiveData()
    val entries: LiveData<List<Node>>
        get() = _entries

    init {
        // MutableLiveData.setValue must run on the main thread, so the repository has to be built
        // there. Seeding comes before reading so that the defaults just written are read back as
        // the stored tree.
        _entries.value = mutableListOf()

        createDefaultFolders()
        readEntries()
    }

    private fun createDefaultFolders() {
        val folders = mutableListOf<Node>()

        // The flag is set once and never cleared, so default folders the user later deletes are
        // not recreated.
        if(!sharedPreferences.contains(CREATED_DEFAULT_FOLDERS)){
            for (folderName in arrayOf(DEFAULT_FOLDER_SHOPS, DEFAULT_FOLDER_FOOD, DEFAULT_FOLDER_OTHER)){
                folders.add(FolderNode(UUID.randomUUID(), folderName, emptyList()))
            }

            _entries.value = folders
            writeEntries(folders)

            sharedPreferences.edit().putBoolean(CREATED_DEFAULT_FOLDERS, true).apply()
        }
    }

    private fun writeEntries(rootEntries: List<Node>) {
        val structure = JSONArray()
        for (entry in rootEntries) {
            writeEntry(structure, entry)
        }

        sharedPreferences.edit().putString(ENTRIES_STRUCTURE, structure.toString()).apply()
    }

    /**
     * Folders save their id, name and children recursively. Receipts save no id. A node of any
     * other type is left out of the saved tree.
     */
    private fun writeEntry(root: JSONArray, node: Node) {
        if (node is FolderNode) {
            val children = JSONArray()
            for (child in node.children) {
                writeEntry(children, child)
            }

            root.put(JSONObject()
                    .put("type", FolderNode.TYPE)
                    .put("id", node.id)
                    .put("name", node.name)
                    .put("children", children))
        } else if (node is ReceiptNode) {
            // JSONObject.put with a null value removes the key, so a receipt with no amount is
            // saved without "amount". When read back, optDouble returns NaN for it, which
            // readEntry turns back into null.
            root.put(JSONObject()
                    .put("type", ReceiptNode.TYPE)
                    .put("amount", node.amount)
                    .put("shopName", node.shopName)
                    .put("notes", node.notes)
                    .put("photoPath", node.photoPath))
        }
    }

    private fun readEntries() {
        // If nothing has been stored, the default "[]" loads as an empty root list.
        val structure = JSONArray(sharedPreferences.getString(ENTRIES_STRUCTURE, "[]"))
        val entries = mutableListOf<Node>()

        for (i in 0 until structure.length()) {
            val entry = structure.getJSONObject(i)
            entries.add(readEntry(entry))
        }

        _entries.value = entries
    }

    private fun readEntry(jsonObject: JSONObject): Node {
        // Any object whose type is not the folder type is read as a receipt. A receipt without
        // "photoPath" makes getString throw JSONException, which stops the whole load.
        return if (jsonObject.getString("type") == FolderNode.TYPE) {
            val id = UUID.fromString(jsonObject.getString("id"))
            val children = mutableListOf<Node>()
            val jsonChildren = jsonObject.getJSONArray("children")

            for (i in 0 until jsonChildren.length()) {
                val childObject = jsonChildren.getJSONObject(i)
                children.add(readEntry(childObject))
            }

            FolderNode(id, jsonObject.getString("name"), children)
        } else {
            val amount = jsonObject.optDouble("amount")

            ReceiptNode(
                    if (amount.isNaN()) null else amount,
                    jsonObject.optString("shopName", null),
                    jsonObject.optString("notes", null),
                    jsonObject.getString("photoPath")
            )
        }
    }

    /**
     * Roots for which the helper returns null are dropped from the list, so deleting a root
     * removes it directly.
     */
    fun delete(toDelete: Node, deleteReceiptFile: Boolean = true) {
        val newList = _entries.value!!
                .mapNotNull { node -> delete(node, toDelete, deleteReceiptFile) }
                .toMutableList()

        _entries.value = newList

        writeEntries(_entries.value!!)
    }

    /**
     * When the node matches, a receipt's photo file is deleted if asked, and the result of
     * File.delete is ignored. For a folder, each child is passed as its own target, so every
     * receipt at any depth below it loses its file too. Returning null removes the node from its
     * parent. Nodes that don't match are rebuilt with their filtered children.
     */
    private fun delete(root: Node, toDelete: Node, deleteReceiptFile: Boolean): Node? {
        if (root == toDelete) {
            if (root is ReceiptNode) {
                if (deleteReceiptFile) {
                    File(root.photoPath).delete()
                }
            } else if (root is FolderNode) {
                for (child in root.children) {
                    delete(child, child, deleteReceiptFile)
                }
            }

            return null
        }

        return if (root is FolderNode) {
            FolderNode(root.id, root.name, root.children.mapNotNull { n -> delete(n, toDelete, deleteReceiptFile) })
        } else {
            root
        }
    }

    /**
     * The result is true in every case, even when parent matches no folder. In that case the tree
     * is left as it was but is still written out.
     */
    fun createFolder(parent: FolderNode?, folderName: String): Boolean {
        if (parent == null) {
            _entries.value = _entries.value!! + listOf(FolderNode(UUID.randomUUID(), folderName, emptyList()))
        } else {
            _entries.value = _entries.value!!
                    .map { root -> createFolder(root, parent, folderName) }
        }

        writeEntries(_entries.value!!)

        return true
    }

    private fun createFolder(root: Node, parent: FolderNode, folderName: String): Node {
        if (root !is FolderNode) {
            return root
        }

        // The new folder gets a fresh random id. Once a folder matches, the search doesn't go
        // below it.
        return if (root == parent) {
            FolderNode(parent.id, parent.name, parent.children + listOf(FolderNode(UUID.randomUUID(), folderName, emptyList())))
        } else {
            FolderNode(root.id, root.name, root.children
                    .map { child -> createFolder(child, parent, folderName) })
        }
    }

    fun rename(entryToRename: FolderNode, newName: String) {
        _entries.value = _entries.value!!
                .map { root -> rename(root, entryToRename, newName) }

        writeEntries(_entries.value!!)
    }

    private fun rename(root: Node, toRename: FolderNode, folderName: String): Node {
        if (root !is FolderNode) {
            return root
        }

        return if (root == toRename) {
            // The name is changed, and the id and children are taken from toRename.
            FolderNode(toRename.id, folderName, toRename.children)
        } else {
            FolderNode(root.id, root.name, root.children
                    .map { child -> rename(child, toRename, folderName) })
        }
    }

    /**
     * A null folder means the receipt is appended at root level, next to the top-level folders.
     */
    fun saveReceipt(folderNode: FolderNode?, receipt: ReceiptNode) {
        if (folderNode != null) {
            _entries.value = _entries.value!!
                    .map { root -> saveReceipt(root, folderNode, receipt) }
        } else {
            _entries.value = _entries.value!! + listOf(receipt)
        }

        writeEntries(_entries.value!!)
    }

    private fun saveReceipt(root: Node, parent: FolderNode, receipt: ReceiptNode): Node {
        if (root !is FolderNode) {
            return root
        }

        return if (root == parent) {
            FolderNode(parent.id, parent.name, parent.children + listOf(receipt))
        } else {
            FolderNode(root.id, root.name, root.children.map { child -> saveReceipt(child, parent, receipt) })
        }
    }

    /**
     * Searches depth-first and returns the first folder whose id matches, or null if none does.
     * mapNotNull still searches every branch and does not stop at the first hit.
     */
    fun findFolderById(id: UUID?): FolderNode? {
        if(id == null) {
            return null
        }

        return _entries.value!!
                .filterIsInstance(FolderNode::class.java)
                .mapNotNull { node -> findFolderById(node, id) }
                .firstOrNull()
    }

    private fun findFolderById(node: FolderNode, id: UUID): FolderNode? {
        if(node.id == id) {
            return node
        }

        return node.children.filterIsInstance(FolderNode::class.java)
                .mapNotNull { folder -> findFolderById(folder, id) }
                .firstOrNull()
    }

    fun getFullFolderNames(): List<Pair<FolderNode?, String>> {
        // The null entry stands for root level, the same meaning a null folder has in createFolder
        // and saveReceipt.
        val root = listOf(null to "/")

        return root + entries.value!!
                .filterIsInstance(FolderNode::class.java)
                .map { node -> getFullFolderNames(node) }
                .flatMap { list -> list }
                .toList()
    }

    /**
     * Builds slash-separated paths from resolved names and skips receipts. For example, folder A
     * containing folder B gives [(A, "/A"), (B, "/A/B")], because B's "/B" gets "/A" put in front
     * of it one level up.
     */
    private fun getFullFolderNames(root: FolderNode): List<Pair<FolderNode, String>> {
        if (root.children.isEmpty()) {
            return listOf(root to "/" + nameResolver.resolveName(root))
        }

        return listOf(root to "/" + nameResolver.resolveName(root)) + root.children
                .filterIsInstance(FolderNode::class.java)
                .map { folder -> getFullFolderNames(folder) }
                .map { nodeToString -> nodeToString.map { pair -> pair.first to "/" + nameResolver.resolveName(root) + pair.second } }
                .flatMap { list -> list }
    }
}
