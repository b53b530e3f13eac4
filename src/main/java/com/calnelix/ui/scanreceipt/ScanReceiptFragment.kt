/*
 * Lets the user take a receipt photo and then record its details. The camera app writes the image
 * to a new file in the app's external pictures directory, reached through a FileProvider URI. On a
 * successful result, a dialog asks for the amount, shop name, notes and target folder. Saving
 * builds a ReceiptNode that holds the photo path and reopens the home screen at that folder, while
 * cancelling deletes the file. currentPhotoPath carries the file path from the launch to the
 * result callback.
 */
package com.calnelix.ui.scanreceipt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import com.calnelix.R
import com.calnelix.conf.Conf
import com.calnelix.model.FolderNode
import com.calnelix.model.ReceiptNode
import com.calnelix.ui.folders.FoldersFragment
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ScanReceiptFragment : Fragment() {
    companion object {
        private const val REQUEST_IMAGE_CAPTURE = 1;
    }

    private lateinit var viewModel: ScanReceiptViewModel;
    /**
     * Set by createImageFile before the camera starts and cleared once an OK result consumes it.
     */
    private var currentPhotoPath: String? = null;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        viewModel = ViewModelProvider(this, ScanReceiptViewModel.Factory(Conf.receiptsRepository)).get(ScanReceiptViewModel::class.java);
        val root = inflater.inflate(R.layout.fragment_scanreceipt, container, false);
        setUpTakePhotoButton(root);
        return root;
    }

    private fun setUpTakePhotoButton(root: View) {
        val takePhotoButton = root.findViewById<View>(R.id.take_photo);
        takePhotoButton.setOnClickListener { v ->
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no activity can handle the capture intent, the click does nothing.
            if (intent.resolveActivity(requireContext().packageManager) != null) {
                try {
                    val photoFile = createImageFile();
                    // The authority string has to match a FileProvider the app registers, or
                    // getUriForFile throws.
                    val photoURI = FileProvider.getUriForFile(
                        requireContext(),
                        "com.calnelix.fileprovider",
                        photoFile
                    );
                    // With EXTRA_OUTPUT the camera writes the full image to this file, so
                    // onActivityResult reads the path instead of the returned data.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                } catch (ex: IOException) {
                    Toast.makeText(requireContext(), ex.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private fun createImageFile(): File {
        // Locale.US keeps the digits ASCII whatever the device locale. createTempFile adds a
        // unique part between the prefix and ".jpg", so photos taken within the same second do not
        // collide.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date());
        val storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        ).apply { currentPhotoPath = absolutePath }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as backing out of the camera, ends here without showing the
        // dialog.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        when(requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                currentPhotoPath?.let { photoPath ->
                    currentPhotoPath = null;
                    fillPhotoDetails(photoPath);
                }
            }
        }
    }

    private fun fillPhotoDetails(photoPath: String) {
        // Declared before the builder so the save lambda can read the dialog's fields, and
        // assigned by show().
        var dialog: AlertDialog? = null;
        val availableFolders = ArrayList<Pair<FolderNode?, String>>();
        availableFolders.addAll(viewModel.getFullFolderNames());
        // Each item pairs a folder with its display name, and both the closed view and the
        // dropdown show only the name.
        val spinnerAdapter = object : ArrayAdapter<Pair<FolderNode?, String>>(requireContext(), android.R.layout.simple_spinner_dropdown_item, availableFolders) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tv = super.getDropDownView(position, convertView, parent) as TextView;
                tv.text = getItem(position)!!.second;
                return tv;
            }
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val tv = super.getDropDownView(position, convertView, parent) as TextView;
                tv.text = getItem(position)!!.second;
                return tv;
            }
        }

        // The spinner only exists once show() has inflated the dialog layout, so it is looked up
        // and given its adapter after the dialog opens.
        var folderSpinner: Spinner? = null;
        dialog = AlertDialog.Builder(requireContext())
            .setView(R.layout.photo_details)
            .setTitle(R.string.enter_details)
            .setPositiveButton(R.string.save) { _, _ ->
                val amount = readAmount(dialog!!.findViewById<EditText>(R.id.amount)!!);
                val shopName = readShopName(dialog!!.findViewById<EditText>(R.id.shop_name)!!);
                val notes = readNotes(dialog!!.findViewById<EditText>(R.id.notes)!!);
                // The pair's first element may be null. It is passed unchanged to saveReceipt, and
                // its id, or null, goes to the home screen.
                val folder = folderSpinner!!.selectedItem as Pair<FolderNode?, *>;

                val receipt = ReceiptNode(amount, shopName, notes, photoPath);
                viewModel.saveReceipt(folder.first, receipt);
                Toast.makeText(requireContext(), R.string.receipt_saved, Toast.LENGTH_SHORT).show();
                val navController = NavHostFragment.findNavController(this);
                // Popping home inclusively before navigating replaces any older home entry, so a
                // single home screen opens with the new arguments.
                navController.popBackStack(R.id.navigation_home, true);
                val args = Bundle();
                args.putSerializable(FoldersFragment.INITIAL_FOLDER, folder.first?.id);
                navController.navigate(R.id.navigation_home, args);
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                // Discard the photo that was taken
                File(photoPath).delete();
            }
            .show();
        folderSpinner = dialog.findViewById<Spinner>(R.id.folder_to_save_to)!!;
        folderSpinner.adapter = spinnerAdapter;
    }

    private fun readAmount(amountField: EditText): Double? {
        val amountTxt = amountField.text.toString();
        return if(amountTxt.isNotBlank()) {
            amountTxt.toDoubleOrNull();
        }
        else {
            null;
        }
    }

    private fun readShopName(shopNameField: EditText): String? {
        val shopNameTxt = shopNameField.text.toString();
        // Whitespace-only input counts as blank, and non-blank text is kept untrimmed.
        return if(shopNameTxt.isBlank()) {
            null;
        }
        else {
            shopNameTxt;
        }
    }

    private fun readNotes(notesField: EditText): String? {
        val notesTxt = notesField.text.toString();
        // Same rule as readShopName: blank becomes null and anything else is kept as typed.
        return if(notesTxt.isBlank()) {
            null;
        }
        else {
            notesTxt;
        }
    }
}
