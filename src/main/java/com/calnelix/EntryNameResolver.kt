/*
 * Maps folder entries to display names, swapping the three reserved placeholder names for
 * localized string resources.
 */
package com.calnelix

import android.content.res.Resources
import com.calnelix.model.FolderNode

class EntryNameResolver(private val resources: Resources) {
    fun resolveName(entry: FolderNode): String {
        // Any other name is shown as stored, untranslated.
        return when (entry.name) {
            "___OTHER___" -> resources.getString(R.string.other)
            "___SHOPS___" -> resources.getString(R.string.shops)
            "___FOOD___" -> resources.getString(R.string.food)
            else -> entry.name
        }
    }
}
