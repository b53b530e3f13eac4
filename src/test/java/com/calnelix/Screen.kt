package com.calnelix

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf

/** What a user sees of an activity: the rows of the folder list, after the app settles. */
class Screen(val activity: AppCompatActivity) {

    /** Runs the main looper until the background list diffs have been applied. */
    fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun rowViews(): List<View> {
        settle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Each row's folder name, or a receipt's shop name. */
    fun rows(): List<String> = rowViews().map { row ->
        (row.findViewById<TextView>(R.id.folder_name) ?: row.findViewById(R.id.shop_name)).text.toString()
    }
}
