/*
 * Formats a print failure as one Android error log line: the method name, then the optional
 * message after a colon, then the data map, with the throwable attached for its stack trace.
 */
package com.example.helloworldapp

import android.content.Context
import android.util.Log

object PrinterLogHelper {
    // Writes a print error to Android's log under tag, with the method, the message and data when given
    fun logError(
        context: Context,
        tag: String,
        method: String,
        e: Throwable,
        message: String? = null,
        data: Map<String, String>? = null
    ) {
        val text = buildString {
            append(method)
            if (message != null) append(": ").append(message)
            // Empty maps are skipped like null, so no trailing space or {} is written.
            if (!data.isNullOrEmpty()) append(" ").append(data)
        }
        Log.e(tag, text, e)
    }
}
