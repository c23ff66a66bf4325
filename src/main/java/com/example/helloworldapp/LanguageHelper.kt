/*
 * Looks up app text by resource name at run time, falling back to the caller's default when the
 * app has no string resource of that name.
 */
package com.example.helloworldapp

import android.content.Context

object LanguageHelper {
    // Text for key in the app's language: the app's string resource of that name, else the default
    fun getString(context: Context, key: String, default: String): String {
        val resId = context.resources.getIdentifier(key, "string", context.packageName)
        return if (resId != 0) context.getString(resId) else default
    }
}
