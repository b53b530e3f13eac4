/*
 * Inflates the main layout and binds its bottom navigation view and the support action bar to one
 * navigation controller, so tab selection, the title and the up arrow follow the navigation graph.
 * Titles set on the activity are also copied to the action bar.
 */
package com.calnelix

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.nav_view)

        // Must run after setContentView, since the nav host fragment is looked up in the inflated
        // layout.
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration.Builder(
                setOf(
                        R.id.navigation_home,
                        R.id.navigation_dashboard,
                        R.id.navigation_info
                )
        )
                .setDrawerLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        // The safe call skips this when the theme provides no support action bar.
        supportActionBar?.title = title
    }

}
