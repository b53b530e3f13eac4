/*
 * Derives the list of entries shown for the currently open folder from the repository's entries. A
 * MediatorLiveData recomputes that list whenever the repository's entries or the open-folder id
 * change, and a null id means the top-level list is shown. The navigation methods only set the id
 * and the observers rebuild everything else. The create, delete, rename and move methods hand off
 * to the repository, and its entries LiveData carries the result back into the visible list.
 */
package com.calnelix.ui.folders

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calnelix.ReceiptsRepository
import com.calnelix.model.FolderNode
import com.calnelix.model.Node
import com.calnelix.model.ReceiptNode
import java.util.UUID

class FoldersViewModel(private val receiptsRepository: ReceiptsRepository) : ViewModel() {
    private val _currentlyOpenFolderId = MutableLiveData<UUID?>();
    /**
     * Registered with two sources in init, so it stays correct whichever side changes first.
     */
    private val _visibleEntries = MediatorLiveData<List<Node>?>();
    val currentFolder: LiveData<FolderNode?>;

    init {
        _visibleEntries.addSource(receiptsRepository.entries) {
            _ -> calculateVisibleEntries()
        }

        _visibleEntries.addSource(_currentlyOpenFolderId) {
            _ -> calculateVisibleEntries()
        }

        currentFolder = Transformations.map(_currentlyOpenFolderId) { openFolder ->
            receiptsRepository.findFolderById(openFolder)
        }
    }

    /**
     * With a folder open, this searches the result of ReceiptsRepository.expand for a FolderNode
     * with that id and shows its children. If no folder matches, the visible list becomes null.
     */
    private fun calculateVisibleEntries() {
        val currentFolderId = _currentlyOpenFolderId.value

        if (currentFolderId == null) {
            _visibleEntries.setValue(receiptsRepository.entries.getValue());
        }
        else {
            _visibleEntries.setValue((ReceiptsRepository.expand(receiptsRepository.entries.getValue()!!).filterIsInstance<FolderNode>()
                .find() { x -> x.id == currentFolderId }
                ?.children));
        }
    }

    fun selectFolder(id: UUID?) {
        _currentlyOpenFolderId.value = id;
    }

    // The parent is the folder that has the currently open folder among its children; null means root.
    fun goToPreviousFolder() {
        // If no folder lists the open one as a child, the id becomes null and the root is shown.
        // The same happens if no folder was open, since null matches no child id.
        _currentlyOpenFolderId.value = (ReceiptsRepository.expand(receiptsRepository.entries.getValue()!!).filterIsInstance<FolderNode>()
            .find() { x -> x.children.filterIsInstance<FolderNode>().any{ child -> child.id == _currentlyOpenFolderId.value} }
            ?.id)
    }

    fun createFolder(folderName: String) {
        // The new folder's parent is the folder found for the open id, so the folder is created
        // where the user currently is.
        receiptsRepository.createFolder(receiptsRepository.findFolderById(_currentlyOpenFolderId.value), folderName);
    }

    fun delete(entry: FolderNode) {
        receiptsRepository.delete(entry);
    }

    fun rename(entryToRename: FolderNode, newName: String) {
        receiptsRepository.rename(entryToRename, newName);
    }

    fun edit(receipt: ReceiptNode, newParentFolderId: UUID?) {
        // Moves a receipt by removing it and then saving the same object under the folder found
        // for newParentFolderId.
        receiptsRepository.delete(receipt, false);
        receiptsRepository.saveReceipt(receiptsRepository.findFolderById(newParentFolderId), receipt);
    }

    fun getEntries(): LiveData<List<Node>?> {
        return _visibleEntries;
    }

    fun isAtRoot(): LiveData<Boolean> {
        // Each call returns a new mapped LiveData, so callers should observe the one they keep.
        return Transformations.map(_currentlyOpenFolderId) { x -> x == null };
    }

    /**
     * Ignores modelClass and always builds a FoldersViewModel.
     */
    class Factory(private val receiptsRepository: ReceiptsRepository): ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return FoldersViewModel(receiptsRepository) as T
        }
    }
}
