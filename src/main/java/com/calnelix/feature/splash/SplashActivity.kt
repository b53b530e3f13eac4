/*
 * Shows the splash layout for 1.5 seconds, then starts MainActivity and finishes itself so the
 * splash is not left on the back stack.
 */
package com.calnelix.feature.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.calnelix.MainActivity
import com.calnelix.R

class SplashActivity : AppCompatActivity() {

    companion object {
        private const val INTRO_DELAY_MS = 1500L
    }

    /**
     * Created with no Looper argument, this binds to the thread constructing the activity, so the
     * delayed callback runs there.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Removed in onDestroy, so MainActivity does not start after Back has closed the splash.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, INTRO_DELAY_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
