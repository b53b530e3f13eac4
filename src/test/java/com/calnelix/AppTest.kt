/*
 * Starts the app the way a launcher would and walks its three bottom tabs under Robolectric. The
 * first test finds the launcher activity through the package's launch intent and advances the main
 * looper clock to time its hand-off to MainActivity. It then builds MainActivity from the intent
 * that was started and reads the folder rows through Screen. The second test switches tabs on one
 * MainActivity, settling after each switch, and checks the title, the up arrow and a view that
 * only that tab shows.
 */
package com.calnelix

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit.MILLISECONDS

/** The app started from its launcher activity, and the three bottom tabs. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    @Test
    fun launcherSplashOpensMainActivityWithTheDefaultFoldersAndFinishes() {
        val context = RuntimeEnvironment.getApplication()
        // The launcher is found through the package's launch intent, so the test follows whichever
        // activity the manifest declares as the entry point.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val splash = Robolectric.buildActivity(launcher, launch).create().get()

        // Nothing has started after 1400 ms, and MainActivity has started after 100 ms more, so
        // the splash delay must be over 1400 ms and at most 1500 ms.
        ShadowLooper.idleMainLooper(1400, MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, MILLISECONDS)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(splash.isFinishing)

        // Building from the intent that the splash sent gives MainActivity the same extras it
        // would get on a real start.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        assertEquals(listOf("Food", "Other", "Shops"), Screen(main).rows())
    }

    @Test
    fun eachBottomTabShowsItsScreenWithNoUpArrow() {
        val screen = Screen()
        val main = screen.activity
        val tabs = main.findViewById<BottomNavigationView>(R.id.nav_view)!!
        assertEquals(listOf(R.id.navigation_home, "Folders"), listOf(tabs.selectedItemId, screen.title()))

        // Each triple holds the tab, its title and a view that must be visible, or null for Info.
        // The list ends on Folders, so the test also switches away from that tab and back.
        for ((tab, title, shown) in listOf(
            Triple(R.id.navigation_dashboard, "Scan", R.id.take_photo),
            Triple(R.id.navigation_info, "Info", null),
            Triple(R.id.navigation_home, "Folders", R.id.recycler_view)
        )) {
            tabs.selectedItemId = tab
            screen.settle()
            assertEquals(title, screen.title())
            // A result of zero after masking means DISPLAY_HOME_AS_UP is clear, so no top-level
            // tab shows an up arrow.
            assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
            if (shown != null) {
                assertEquals(View.VISIBLE, main.findViewById<View>(shown).visibility)
            } else {
                // The info screen shows the app's information text.
                assertTrue(texts(main.window.decorView).contains(main.getString(R.string.info_text)))
            }
        }
    }

    /**
     * Walks the view tree depth first. TextView is matched before ViewGroup, and any other view
     * adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
