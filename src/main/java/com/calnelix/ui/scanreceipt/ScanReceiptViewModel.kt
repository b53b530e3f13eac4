/*
 * A thin ViewModel that forwards to the repository, saving a receipt into a folder and supplying
 * folder and display-name pairs for the folder picker.
 */
package com.calnelix.ui.scanreceipt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calnelix.ReceiptsRepository
import com.calnelix.model.FolderNode
import com.calnelix.model.ReceiptNode

class ScanReceiptViewModel(private val receiptsRepository: ReceiptsRepository) : ViewModel() {
    fun saveReceipt(folder: FolderNode?, receipt: ReceiptNode) {
        receiptsRepository.saveReceipt(folder, receipt);
    }

    fun getFullFolderNames(): List<Pair<FolderNode?, String>> {
        return receiptsRepository.getFullFolderNames();
    }

    /**
     * Ignores modelClass and always builds a ScanReceiptViewModel.
     */
    class Factory(private val receiptsRepository: ReceiptsRepository): ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return ScanReceiptViewModel(receiptsRepository) as T
        }
    }
}
