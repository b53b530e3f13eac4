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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The callback is never removed, so MainActivity still starts if the user leaves during
        // the delay.
        Handler().postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing keeps Back on MainActivity from returning to the splash.
            finish()
        }, INTRO_DELAY_MS)
    }

}
