/*
 * Checks the folder tree through the Folders tab of MainActivity and directly through the shared
 * repository. Trees are built with repository calls and the folder lookup, and are then browsed
 * and changed by tapping rows, menu items and dialog buttons through Screen. Persistence is
 * checked by building a second repository over the same preferences: firstStart uses the default
 * shared preferences, and nextStart uses the ones that the running repository holds.
 */
package com.calnelix

import android.content.DialogInterface.BUTTON_POSITIVE
import android.preference.PreferenceManager
import android.widget.EditText
import com.calnelix.model.FolderNode
import com.calnelix.model.Node
import com.calnelix.model.ReceiptNode
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The folder tree, browsed and changed through MainActivity's Folders tab. */
@RunWith(RobolectricTestRunner::class)
class FoldersTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new repository over whatever the default preferences already hold, the
     * same way an app start would.
     */
    private fun firstStart() = startWith(PreferenceManager.getDefaultSharedPreferences(app))

    /**
     * Keeps only folders, so receipts in a list never affect the comparison.
     */
    private fun names(nodes: List<Node>) = nodes.filterIsInstance<FolderNode>().map { it.name }

    @Test
    fun defaultFoldersAreCreatedOnFirstStartOnly() {
        val first = firstStart()
        // Stored default names are passed through the resolver to get their display names. They
        // are sorted because the stored order is not what this check is about.
        val resolver = EntryNameResolver(app.resources)
        assertEquals(listOf("Food", "Other", "Shops"),
            first.entries.value!!.map { resolver.resolveName(it as FolderNode) }.sorted())

        first.delete(first.entries.value!!.first { (it as FolderNode).name == ReceiptsRepository.DEFAULT_FOLDER_FOOD })
        // A second start over the same preferences must not bring Food back. The remaining
        // defaults keep their raw stored names, in the order Shops then Other.
        assertEquals(listOf("___SHOPS___", "___OTHER___"), names(firstStart().entries.value!!))
    }

    @Test
    fun foldersComeFirstThenReceiptsByShopAndBackClimbsToTheTop() {
        repository.createFolder(null, "Browse")
        repository.createFolder(folder("Browse"), "zeta")
        for (shop in listOf("Bakery", null, "apple")) {
            // The shop names include a null and a lowercase name, to test how rows are sorted.
            repository.saveReceipt(folder("Browse"), ReceiptNode(null, shop, null, photo("browse-$shop.jpg")))
        }
        repository.createFolder(folder("zeta"), "inner")
        val screen = Screen()
        assertEquals("Folders", screen.title())

        screen.tap("Browse")
        assertEquals("Browse", screen.title())
        // Folders come before receipts. The null shop shows as empty text and comes first, and
        // apple sorts before Bakery, so the order ignores letter case.
        assertEquals(listOf("zeta", "", "apple", "Bakery"), screen.rows())
        screen.tap("zeta")
        assertEquals(listOf("zeta", listOf("inner")), listOf(screen.title(), screen.rows()))
        // Leaving for the Scan tab and pressing back must return to the Folders tab with zeta
        // still open.
        screen.activity.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = R.id.navigation_dashboard
        screen.settle()
        screen.back()
        assertEquals("zeta", screen.title())

        // Each back press climbs one folder level, and the parent list still shows zeta first.
        screen.back()
        assertEquals(listOf("Browse", "zeta"), listOf(screen.title(), screen.rows()[0]))
        screen.back()
        assertEquals("Folders", screen.title())
        assertTrue(screen.rows().contains("Browse"))
        // Back at the top level no longer navigates and finishes the activity.
        screen.back()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun createdFolderGoesIntoTheOpenFolderOrTheTopAndIsKept() {
        repository.createFolder(null, "Outer")
        repository.createFolder(folder("Outer"), "Middle")
        val screen = Screen()

        // Opens the create dialog from the options menu. OK must stay disabled for empty and blank
        // names and become enabled for a real name before the dialog is confirmed.
        fun create(name: String) {
            shadowOf(screen.activity).clickMenuItem(R.id.action_create_folder)
            val ok = screen.dialog().getButton(BUTTON_POSITIVE)
            val field = screen.dialog().findViewById<EditText>(R.id.folder_name)!!
            assertFalse(ok.isEnabled)
            field.setText("  ")
            assertFalse(ok.isEnabled)
            field.setText(name)
            assertTrue(ok.isEnabled)
            screen.press(BUTTON_POSITIVE)
        }
        create("Top")
        // With no folder open, a new folder goes to the top level.
        assertTrue(screen.rows().contains("Top"))
        screen.tap("Outer")
        screen.tap("Middle")
        create("Inner")
        assertEquals(listOf("Inner"), screen.rows())

        // A second repository over the running one's preferences shows that both new folders were
        // written to storage.
        val kept = nextStart().entries.value!!
        assertTrue(names(kept).contains("Top"))
        assertEquals(listOf("Inner"), names(folder("Middle", kept).children))
    }

    @Test
    fun renameIsPrefilledAndEnabledOnlyForANewNameThenKept() {
        repository.createFolder(null, "Parent")
        repository.createFolder(folder("Parent"), "Old name")
        val screen = Screen()
        screen.tap("Parent")

        screen.option("Old name", R.string.rename)
        val ok = screen.dialog().getButton(BUTTON_POSITIVE)
        val field = screen.dialog().findViewById<EditText>(R.id.folder_name)!!
        assertEquals("Old name", field.text.toString())
        // The whole prefilled name is selected: 0 to 8 covers the 8 characters of "Old name".
        assertEquals(listOf(0, 8), listOf(field.selectionStart, field.selectionEnd))
        assertFalse(ok.isEnabled)
        // OK is enabled only for a name that is not blank and differs from the current one. Each
        // case's text is the assertion message, so a failure names its input.
        for ((text, enabled) in listOf(" " to false, "Old name" to false, "New name" to true)) {
            field.setText(text)
            assertEquals(text, enabled, ok.isEnabled)
        }
        screen.press(BUTTON_POSITIVE)

        assertEquals(listOf("New name"), screen.rows())
        assertEquals(listOf("New name"), names(folder("Parent", nextStart().entries.value!!).children))
    }

    @Test
    fun deletingAFolderRemovesAllUnderItAndTheirPhotos() {
        repository.createFolder(null, "Trash")
        repository.createFolder(folder("Trash"), "Sub")
        val outer = photo("trash-outer.jpg")
        val nested = photo("trash-nested.jpg")
        val elsewhere = photo("kept.jpg")
        repository.saveReceipt(folder("Trash"), ReceiptNode(1.0, "outer", null, outer))
        repository.saveReceipt(folder("Sub"), ReceiptNode(2.0, "nested", null, nested))
        // A receipt outside Trash checks that deletion stays inside the deleted folder.
        repository.saveReceipt(null, ReceiptNode(3.0, "elsewhere", null, elsewhere))
        val screen = Screen()

        screen.option("Trash", R.string.delete)
        screen.press(BUTTON_POSITIVE)

        assertFalse(screen.rows().contains("Trash"))
        // Photo files are deleted at every depth under the deleted folder, while the photo outside
        // it stays on disk.
        assertEquals(listOf(false, false, true), listOf(outer, nested, elsewhere).map { File(it).exists() })
        // expand flattens the stored tree, so the names cover every depth.
        val kept = ReceiptsRepository.expand(nextStart().entries.value!!)
        assertFalse(names(kept).any { it == "Trash" || it == "Sub" })
        assertTrue(kept.contains(ReceiptNode(null, null, null, elsewhere)))
    }

    @Test
    fun theStoredTreeIsReadBackTheSame() {
        val first = firstStart()
        first.createFolder(null, "Kept")
        // The test treats last() as Kept, which means a new top-level folder is listed after the
        // defaults.
        first.createFolder(first.entries.value!!.last() as FolderNode, "Nested")
        // One receipt has every field set, and the other has only its photo path, so null fields
        // must also be read back.
        first.saveReceipt(folder("Nested", first.entries.value!!), ReceiptNode(12.5, "Shop", "notes", "/photos/full.jpg"))
        first.saveReceipt(null, ReceiptNode(null, null, null, "/photos/bare.jpg"))

        // Compares the printed form of both trees, so any difference that toString shows fails the
        // test.
        assertEquals(first.entries.value.toString(), firstStart().entries.value.toString())
    }

    /**
     * expand lists one level at a time: A and D at the top, then B, then C. Each folder's path is
     * its parents' names joined by "/".
     */
    @Test
    fun expandListsEveryLevelInTurnAndFolderPathsJoinTheirNames() {
        repository.createFolder(null, "A")
        repository.createFolder(folder("A"), "B")
        repository.createFolder(folder("B"), "C")
        repository.createFolder(null, "D")
        // Only A and D are kept, so the default folders stay out of the expected list.
        val tree = repository.entries.value!!.filter { it is FolderNode && it.name in listOf("A", "D") }
        assertEquals(listOf("A", "D", "B", "C"), names(ReceiptsRepository.expand(tree)))

        val paths = repository.getFullFolderNames().map { it.second }
        // The root entry "/" comes first, before any folder path.
        assertEquals("/", paths[0])
        assertTrue(paths.containsAll(listOf("/A", "/A/B", "/A/B/C", "/D", "/Shops")))
    }
}
