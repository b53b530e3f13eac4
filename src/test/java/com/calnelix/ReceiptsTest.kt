/*
 * Tests the receipt flow from the camera request on the Scan tab to the rows, viewer, edit and
 * delete options of the Folders tab. installCamera registers an activity that answers the image
 * capture intent, so the app finds a camera. takePhoto taps the button, writes bytes to the file
 * named by the request's EXTRA_OUTPUT Uri, and sends back the camera result, which opens the save
 * dialog. fill and press complete that dialog. Results are checked in the UI, in toasts, in the
 * repository and on disk, and the FileProvider cache is cleared before each test because every
 * test gets new folders.
 */
package com.calnelix

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.FileProvider
import com.calnelix.feature.receipt.ReceiptActivity
import com.calnelix.model.FolderNode
import com.calnelix.model.ReceiptNode
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Receipts photographed on the Scan tab, then shown, edited and deleted on the Folders tab. */
@RunWith(RobolectricTestRunner::class)
class ReceiptsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same Pictures folder that photo() writes to and that the app stores camera output in.
     */
    private val pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

    /** FileProvider keeps its roots for the JVM's life, and each test has new folders. */
    @Before
    fun forgetTheLastTestsFolders() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Robolectric's package manager plays the camera app. */
    private fun installCamera() {
        // Any component name works, as long as its filter answers ACTION_IMAGE_CAPTURE.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        // The filter needs CATEGORY_DEFAULT, because Android adds that category when it resolves
        // an implicit intent for an activity start.
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /**
     * Each call builds a new MainActivity and switches it to the Scan tab.
     */
    private fun scanTab() = Screen().apply {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_dashboard
        settle()
    }

    /** Taps take_photo; the camera writes its photo where it was asked to and answers with [result]. */
    private fun Screen.takePhoto(result: Int = Activity.RESULT_OK) {
        activity.findViewById<TextView>(R.id.take_photo)!!.performClick()
        // The camera intent must have been started for a result, because that is the started
        // intent read here.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The file is named after the Uri's last segment, which the first test shows to be the
        // photo file's name.
        File(pictures, output.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        // The result carries no data intent, so the app must rely on the file it created for the
        // photo.
        shadowOf(activity).receiveResult(request, result, null)
        settle()
    }

    private fun Screen.fill(amount: String, shop: String, notes: String, folder: String? = null) {
        val dialog = dialog()
        dialog.findViewById<EditText>(R.id.amount)!!.setText(amount)
        dialog.findViewById<EditText>(R.id.shop_name)!!.setText(shop)
        dialog.findViewById<EditText>(R.id.notes)!!.setText(notes)
        if (folder != null) {
            val spinner = dialog.findViewById<Spinner>(R.id.folder_to_save_to)!!
            // The spinner is set by a folder's full path rather than by its position.
            spinner.setSelection(folders(spinner).indexOf(folder))
        }
    }

    /**
     * Each spinner item is a Pair whose second value is the folder's full path, such as
     * "/Shops/Sub".
     */
    private fun folders(spinner: Spinner) =
        (0 until spinner.adapter.count).map { (spinner.adapter.getItem(it) as Pair<*, *>).second }

    /**
     * Returns the same receipt object, so tests can check its photo path afterwards.
     */
    private fun receiptIn(folderName: String, receipt: ReceiptNode): ReceiptNode {
        repository.createFolder(null, folderName)
        repository.saveReceipt(folder(folderName), receipt)
        return receipt
    }

    @Test
    fun takePhotoStartsTheCameraOnANewFileOnlyWhenThereIsOne() {
        val screen = scanTab()
        val takePhoto = screen.activity.findViewById<TextView>(R.id.take_photo)!!
        takePhoto.performClick()
        // With no camera installed, the tap starts nothing and leaves no photo file behind.
        assertNull(shadowOf(screen.activity).nextStartedActivity)
        assertEquals(0, pictures.listFiles()!!.size)

        installCamera()
        takePhoto.performClick()
        val request = shadowOf(screen.activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo is shared through the app's FileProvider authority as a content Uri, not as a
        // file path.
        assertEquals(listOf("content", "com.calnelix.fileprovider"), listOf(output.scheme, output.authority))
        val photo = pictures.listFiles()!!.single()
        // The name is "JPEG_", eight digits, "_", six digits, "_", any suffix, then ".jpg". The
        // file name is the assertion message.
        assertTrue(photo.name, photo.name.matches(Regex("JPEG_\\d{8}_\\d{6}_.*\\.jpg")))
        assertTrue(output.path!!.endsWith(photo.name))

        pictures.deleteRecursively()
        // A plain file now sits where the Pictures folder was, so creating the photo file fails.
        // The app shows "Not a directory" and starts no camera.
        pictures.writeText("a file where the folder was")
        takePhoto.performClick()
        assertNull(shadowOf(screen.activity).nextStartedActivity)
        assertEquals("Not a directory", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savedPhotoIsFiledInTheChosenFolderWhichTheFoldersTabThenOpens() {
        repository.createFolder(folder(ReceiptsRepository.DEFAULT_FOLDER_SHOPS), "Sub")
        installCamera()
        val screen = scanTab()
        screen.takePhoto()

        val spinner = screen.dialog().findViewById<Spinner>(R.id.folder_to_save_to)!!
        // The root "/" is the first choice, followed by full paths that include nested folders.
        assertEquals("/", folders(spinner)[0])
        assertTrue(folders(spinner).containsAll(listOf("/Shops", "/Shops/Sub")))
        screen.fill("12.5", "Corner shop", "milk", "/Shops/Sub")
        screen.press(BUTTON_POSITIVE)

        assertEquals("Receipt saved", ShadowToast.getTextOfLatestToast())
        // Saving switches to the Folders tab, and that tab opens the folder the receipt was filed
        // in.
        assertEquals(R.id.navigation_home, screen.activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId)
        assertEquals(listOf("Sub", listOf("Corner shop")), listOf(screen.title(), screen.rows()))
        val saved = folder("Sub").children.single() as ReceiptNode
        assertEquals(listOf(12.5, "Corner shop", "milk"), listOf(saved.amount, saved.shopName, saved.notes))
        // The saved receipt keeps the photo the camera wrote.
        assertTrue(File(saved.photoPath).exists())
    }

    @Test
    fun blankFieldsAreStoredAsNoneCancelDropsThePhotoAndACancelledCameraAsksNothing() {
        installCamera()
        val screen = scanTab()
        screen.takePhoto()
        // Blank and whitespace-only inputs must be stored as null, not as empty strings.
        screen.fill(" ", "", " ")
        screen.press(BUTTON_POSITIVE)
        val blank = repository.entries.value!!.filterIsInstance<ReceiptNode>().single()
        assertEquals(listOf(null, null, null), listOf(blank.amount, blank.shopName, blank.notes))

        val cancelling = scanTab()
        cancelling.takePhoto()
        // Picks the new photo, which is the file that does not belong to the receipt saved first.
        val photo = pictures.listFiles()!!.single { it.path != blank.photoPath }
        cancelling.press(BUTTON_NEGATIVE)
        // Cancel deletes the photo taken for the dialog.
        assertFalse(photo.exists())

        // The latest dialog before a cancelled camera result. The same dialog afterwards shows
        // that no new dialog opened.
        val asked = ShadowDialog.getLatestDialog()
        cancelling.takePhoto(Activity.RESULT_CANCELED)
        assertSame(asked, ShadowDialog.getLatestDialog())
        cancelling.takePhoto()
        // An amount of just "." is stored as no amount, not as an error or zero.
        cancelling.fill(".", "Lone point", "")
        cancelling.press(BUTTON_POSITIVE)
        assertNull(repository.entries.value!!.filterIsInstance<ReceiptNode>().single { it.shopName == "Lone point" }.amount)
    }

    @Test
    fun receiptRowShowsAmountInEurosShopAndNotes() {
        receiptIn("Rows", ReceiptNode(12.5, "Market", "weekly", photo("rows-full.jpg")))
        repository.saveReceipt(folder("Rows"), ReceiptNode(null, "Kiosk", null, photo("rows-bare.jpg")))
        val screen = Screen()
        screen.tap("Rows")

        fun shown(shop: String) = listOf(R.id.amount, R.id.shop_name, R.id.notes)
            .map { screen.row(shop).findViewById<TextView>(it)!!.text.toString() }
        // A null amount and null notes show as empty text.
        assertEquals(listOf("", "Kiosk", ""), shown("Kiosk"))
        // 12.5 shows as euros with two decimals, "€12.50".
        assertEquals(listOf("€12.50", "Market", "weekly"), shown("Market"))
        val photo = screen.row("Market").findViewById<ImageView>(R.id.photo)!!
        // Glide loads the thumbnail on its own threads, so the test settles until a drawable
        // appears.
        assertTrue(screen.settleUntil { photo.drawable != null })
    }

    @Test
    fun tappedReceiptOpensItsPhotoTitledByShopAndUpClosesIt() {
        val receipt = receiptIn("Viewed", ReceiptNode(3.0, "Bakery", null, photo("viewed.jpg")))
        val screen = Screen()
        screen.tap("Viewed")
        screen.tap("Bakery")

        // Tapping a receipt row starts ReceiptActivity, with the receipt in the RECEIPT extra.
        val started = shadowOf(screen.activity).nextStartedActivity
        assertEquals(ReceiptActivity::class.java.name, started.component!!.className)
        val controller = Robolectric.buildActivity(ReceiptActivity::class.java, started).setup()
        assertEquals("Bakery", controller.get().supportActionBar!!.title)
        val photo = controller.get().findViewById<ImageView>(R.id.photo)!!
        assertTrue(Screen(controller.get()).settleUntil { photo.drawable != null })
        // The title and photo must survive the activity being recreated, as after a configuration
        // change.
        controller.recreate()
        val shown = controller.get()
        assertEquals("Bakery", shown.supportActionBar!!.title)
        // The extra holds the whole receipt as a serializable object, and its photo path matches
        // the stored one.
        assertEquals(receipt.photoPath, (started.getSerializableExtra(ReceiptActivity.RECEIPT) as ReceiptNode).photoPath)
        // The up button finishes the viewer.
        shadowOf(shown).clickMenuItem(android.R.id.home)
        assertTrue(shown.isFinishing)
    }

    @Test
    fun editPrefillsTheReceiptThenUpdatesAndMovesIt() {
        val path = photo("edited.jpg")
        receiptIn("Before", ReceiptNode(7.25, "Old shop", "old notes", path))
        repository.createFolder(null, "After")
        val screen = Screen()
        screen.tap("Before")

        screen.option("Old shop", R.string.edit)
        val dialog = screen.dialog()
        // The amount is prefilled as 7.25, not with an added trailing zero.
        assertEquals(listOf("7.25", "Old shop", "old notes"), listOf(R.id.amount, R.id.shop_name, R.id.notes)
            .map { dialog.findViewById<EditText>(it)!!.text.toString() })
        val spinner = dialog.findViewById<Spinner>(R.id.folder_to_save_to)!!
        // The spinner opens on the receipt's current folder.
        assertEquals("/Before", (spinner.selectedItem as Pair<*, *>).second)
        screen.fill("20", "New shop", "", "/After")
        screen.press(BUTTON_POSITIVE)

        assertEquals("Receipt saved", ShadowToast.getTextOfLatestToast())
        // The screen stays in Before, which is now empty because the receipt moved.
        assertEquals(emptyList<String>(), screen.rows())
        val moved = folder("After").children.single() as ReceiptNode
        // Empty notes become null, while the photo path stays the same after the move.
        assertEquals(listOf(20.0, "New shop", null, path), listOf(moved.amount, moved.shopName, moved.notes, moved.photoPath))
        assertTrue(File(path).exists())

        // Returns to the top level before opening After.
        screen.back()
        screen.tap("After")
        screen.option("New shop", R.string.edit)
        screen.fill(".", "New shop", "")
        screen.press(BUTTON_POSITIVE)
        // Editing the amount to "." clears it, the same as when a photo is first saved.
        assertNull((folder("After").children.single() as ReceiptNode).amount)
    }

    @Test
    fun deletedReceiptIsGoneWithItsPhoto() {
        val receipt = receiptIn("Deleted", ReceiptNode(1.0, "Gone", null, photo("deleted.jpg")))
        val screen = Screen()
        screen.tap("Deleted")

        screen.option("Gone", R.string.delete)
        screen.press(BUTTON_POSITIVE)

        assertEquals("Receipt deleted", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), screen.rows())
        assertEquals(emptyList<Any>(), folder("Deleted").children)
        // Deleting a receipt also deletes its photo file.
        assertFalse(File(receipt.photoPath).exists())
    }
}
