/*
 * Turns amount strings from order data into text in the device's default locale, either as
 * currency with its symbol or as a plain number fixed at two decimals.
 */
package com.example.helloworldapp

import android.content.Context
import java.text.NumberFormat
import java.util.Locale

object CurrencyHelper {
    // Amount string from the order JSON ("12.5") as money in the device locale, with the currency
    fun formatCurrency(context: Context, amount: String): String {
        // Surrounding spaces are trimmed first, and text that does not parse as a number comes
        // back unchanged instead of failing.
        val value = amount.trim().toDoubleOrNull() ?: return amount
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(value)
    }

    // Amount string as a plain number with two decimals in the device locale
    fun formatAmountOnly(context: Context, amount: String): String {
        val value = amount.trim().toDoubleOrNull() ?: return amount
        return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(value)
    }
}
