package com.calnelix

import android.content.SharedPreferences
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.calnelix.conf.Conf
import com.calnelix.model.FolderNode
import com.calnelix.model.Node
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File

/** What a user sees of an activity and does on it, the app settled after each step. */
class Screen(val activity: AppCompatActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()) {

    /** Runs the main looper until the list diffs computed in the background have been applied. */
    fun settle() {
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Settles until [done] holds: Glide, too, loads a photo on its own threads. */
    fun settleUntil(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            settle()
        }
        return done()
    }

    fun title() = activity.supportActionBar!!.title.toString()

    fun rowViews(): List<View> {
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row's folder name, or a receipt's shop name. */
    fun rows(): List<String> = rowViews().map { row ->
        (row.findViewById<TextView>(R.id.folder_name) ?: row.findViewById(R.id.shop_name)!!).text.toString()
    }

    fun row(text: String) = rowViews()[rows().indexOf(text)]

    fun tap(text: String) {
        row(text).performClick()
        settle()
    }

    /** Picks an item of a row's options popup. */
    fun option(text: String, item: Int) {
        row(text).findViewById<View>(R.id.options)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        val picked = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(item) }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(picked)
        settle()
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun press(button: Int) {
        dialog().getButton(button).performClick()
        settle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
    }
}

val repository get() = Conf.receiptsRepository

/** The folder called [name] at any depth of [tree], by default the running app's. */
fun folder(name: String, tree: List<Node> = repository.entries.value!!) =
    ReceiptsRepository.expand(tree).filterIsInstance<FolderNode>().first { it.name == name }

/** The repository that the app builds on a start with [preferences], as Conf builds it. */
fun startWith(preferences: SharedPreferences): ReceiptsRepository {
    val app = RuntimeEnvironment.getApplication()
    return ReceiptsRepository(preferences, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!, EntryNameResolver(app.resources))
}

/** The repository that the app builds on its next start from the preferences that the running one keeps. */
fun nextStart() = startWith(ReceiptsRepository::class.java.getDeclaredField("sharedPreferences")
    .apply { isAccessible = true }.get(repository) as SharedPreferences)

/** A photo file in the app's external Pictures folder, where the camera leaves them. */
fun photo(name: String): String = File(RuntimeEnvironment.getApplication()
    .getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).apply { writeText("jpeg") }.path
