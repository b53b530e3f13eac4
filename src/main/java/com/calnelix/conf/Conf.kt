/*
 * Holds the application Context and lazily builds one shared ReceiptsRepository from it. init must
 * run before receiptsRepository is first read, or the lateinit context throws.
 */
package com.calnelix.conf

import android.content.Context
import android.os.Environment
import android.preference.PreferenceManager
import com.calnelix.EntryNameResolver
import com.calnelix.ReceiptsRepository

object Conf {

    private lateinit var context: Context

    fun init(context: Context) {
        this.context = context
    }

    /**
     * Built once, with no locking, on first access. It throws if getExternalFilesDir returns null.
     */
    val receiptsRepository: ReceiptsRepository by lazy(LazyThreadSafetyMode.NONE) {
        ReceiptsRepository(
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context),
            picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!,
            nameResolver = EntryNameResolver(context.resources)
        )
    }
}
