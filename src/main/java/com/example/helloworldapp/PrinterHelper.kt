/*
 * Renders order receipts, sales reports, table bookings, invoices and a test page as bitmaps, then
 * sends them to a Bluetooth printer over an RFCOMM socket. Each public print method starts its own
 * thread and reads the selected printer address from the AppSettings preferences. It connects,
 * then passes the bitmap from the matching create…Bitmap builder through convertToGrayscale,
 * sendBitmapToPrinter and bitmapTo1BitData, which pack it into one-bit raster bands. The builders
 * share the settings readers for width, font size, weight and QR codes, plus breakTextIntoLines
 * for wrapping, and they draw top to bottom by advancing a running y offset before cropping to the
 * height used. Outcomes reach the user as toasts posted to the main looper, and a socket, once
 * created, is closed in a finally block.
 */
package com.example.helloworldapp

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import java.io.OutputStream
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * A stateless singleton: it has no mutable fields, so print threads running at the same time share
 * only these constants, and each job keeps its state in locals and in SharedPreferences.
 */
object PrinterHelper {
    /**
     * ESC and GS start the printer command sequences written by sendBitmapToPrinter and the print
     * methods, and LF is written four times after each image to advance the paper.
     */
    private const val ESC = 0x1B.toByte()
    private const val GS = 0x1D.toByte()
    private const val LF = 0x0A.toByte()
    // Bluetooth Serial Port Profile (RFCOMM) service UUID
    private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
    
    // 80mm printer width
    private const val printerWidth_80MM = 550
    // 57mm printer width
    private const val printerWidth_57MM = 384
    
    // Default text settings
    private const val TEXT_SIZE = 32f
    private const val HEADER_TEXT_SIZE = 36f
    /**
     * Vertical pitch of one text row. The drawing loops add textSize to reach the baseline and
     * then LINE_HEIGHT - textSize + 1, so every row takes LINE_HEIGHT + 1 = 41 px in total. The
     * height estimates in the builders count rows in this same 41 px unit, so changing this value
     * changes both the estimates and the drawing.
     */
    private const val LINE_HEIGHT = 40
    private const val PADDING = 0  // No padding - remove left gap
    /**
     * Rows per raster band in sendBitmapToPrinter. A band height of at most 255 always fits in the
     * low height byte, so the high byte written for the height is always zero.
     */
    private const val MAX_CHUNK_HEIGHT = 255
    
    // Helper function to get appropriate Bluetooth adapter based on SDK version
    private fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        // Returns null instead of throwing, so callers treat a missing adapter, a failed service
        // lookup and an unexpected exception in the same way: as Bluetooth being unavailable.
        return try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // API 31+ (Android 12+): Use BluetoothManager
                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                // The safe cast and the ?. make a missing or unexpected system service yield null
                // rather than a ClassCastException or a NullPointerException.
                bluetoothManager?.adapter
            } else {
                // API < 31: Use legacy method
                @Suppress("DEPRECATION")
                BluetoothAdapter.getDefaultAdapter()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    // Helper function to get printer width from settings
    private fun getPrinterWidth(context: Context): Int {
        // Returns only one of two widths, 384 or 550 dots, chosen from the stored printer_size
        // value. Every builder sizes its canvas, centres text and right-aligns prices against this
        // result, so the whole layout scales with the choice made here.
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        val printerSize = sharedPref.getString("printer_size", "") ?: ""
        
        // Use stored value directly
        return if (printerSize.equals("", ignoreCase = true)) {
            printerWidth_57MM   // 384
        } else {
            printerWidth_80MM   // 550
        }
    }
    
    // Helper function to get text size from settings
    private fun getTextSize(context: Context): Float {
        // font_size may be stored either as an Int index or as a label string. The raw value is
        // therefore read through sharedPref.all and its type is tested, because getInt would throw
        // ClassCastException on a string entry.
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        return try {
            val fontSizeValue = if (sharedPref.contains("font_size")) {
                val value = sharedPref.all["font_size"]
                when (value) {
                    is Int -> value
                    is String -> {
                        when (value) {
                            "Small" -> 0
                            "Medium" -> 1
                            "Large" -> 2
                            else -> 1
                        }
                    }
                    else -> 1
                }
            } else {
                1
            }
            // Maps the index to a pixel size. For example, a stored "Large" becomes 2 and then
            // 37f, while an unknown label or an out-of-range index such as 5 falls back to the
            // medium 32f.
            when (fontSizeValue) {
                0 -> 27f  // Small
                1 -> TEXT_SIZE  // Medium
                2 -> 37f  // Large
                else -> TEXT_SIZE
            }
        } catch (e: Exception) {
            // Any failure while reading the preferences falls back to the medium size instead of
            // stopping the print.
            e.printStackTrace()
            TEXT_SIZE
        }
    }
    
    // Helper function to get header text size from settings
    private fun getHeaderTextSize(context: Context): Float {
        // Decodes font_size in the same way as getTextSize but maps it to header sizes that stay 4
        // px larger at each step: 31f, 36f and 41f. Because the decoding is duplicated, a new
        // font_size label or index has to be added in both methods.
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        return try {
            val fontSizeValue = if (sharedPref.contains("font_size")) {
                val value = sharedPref.all["font_size"]
                when (value) {
                    is Int -> value
                    is String -> {
                        when (value) {
                            "Small" -> 0
                            "Medium" -> 1
                            "Large" -> 2
                            else -> 1
                        }
                    }
                    else -> 1
                }
            } else {
                1
            }
            when (fontSizeValue) {
                0 -> 31f  // Small
                1 -> HEADER_TEXT_SIZE  // Medium
                2 -> 41f  // Large
                else -> HEADER_TEXT_SIZE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HEADER_TEXT_SIZE
        }
    }
    
    // Helper function to check if QR code is enabled from settings
    private fun isQRCodeEnabled(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        // Defaults to false, so QR codes appear on receipts and invoices only after the setting
        // has been turned on.
        return sharedPref.getBoolean("qr_code_enabled", false)
    }
    
    // Helper function to get bold setting from settings (1 = bold, 0 = not bold)
    private fun getBoldSetting(context: Context): Int {
        val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
        return sharedPref.getInt("bold", 1) // Default to 1 (bold)
    }
    
    // Helper function to get Typeface based on bold setting and force bold flag
    private fun getTypeface(context: Context, forceBold: Boolean = false): Typeface {
        val boldSetting = getBoldSetting(context)
        // forceBold overrides the preference, so headers stay bold even when the user picks normal
        // weight. Otherwise the stored value alone decides, and only 1 means bold; 0 or any other
        // number gives the normal face.
        return if (forceBold || boldSetting == 1) {
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    }
    
    /**
     * Prints an order receipt asynchronously and returns at once. When singleCopy is true it
     * prints exactly one copy; otherwise the no_of_print preference decides. Bluetooth setup, the
     * logo download, rendering and writing all run on the new thread, so the print is usually not
     * finished when this method returns.
     */
    fun printOrder(context: Context, orderData: JSONObject, singleCopy: Boolean = false) {
        // Each call gets its own thread and its own socket. Nothing orders overlapping calls, so
        // two calls made close together each try to connect to the printer independently.
        Thread {
            // Declared outside the try so that the finally block can close the socket after early
            // returns and after exceptions. It stays null until the socket has been created.
            var openSocket: BluetoothSocket? = null
            try {
                // Get selected printer address
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                // The hardware address saved when a printer was chosen. A missing key or an empty
                // value ends the job here, before any Bluetooth call is made.
                val printerAddress = sharedPref.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    // Toasts have to be shown on the main thread, so every message from this
                    // worker thread is posted through a Handler on the main looper.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    // return@Thread leaves only the thread's lambda. The finally block below still
                    // runs, and openSocket is still null at this point.
                    return@Thread
                }
                
                // Get Bluetooth adapter
                val bluetoothAdapter = getBluetoothAdapter(context)
                
                // A disabled adapter produces the same message as a missing one.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // A missing Bluetooth runtime permission surfaces as SecurityException and gets
                // its own message. Any other failure, such as an address that is not valid, is
                // caught by the generic branch and shown with the exception's message.
                val printerDevice: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // The socket is created unconnected. The lookup of the serial port service for
                // SPP_UUID happens inside connect() below.
                val socket: BluetoothSocket = try {
                    printerDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString(SPP_UUID)
                    )
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                // Set only after creation succeeded, so the finally block closes a socket that
                // really exists.
                openSocket = socket
                
                try {
                    // connect() blocks this worker thread until the link is up or fails. Only
                    // SecurityException is handled here; an IOException from a printer that cannot
                    // be reached falls through to the outer catch, which logs it with the order
                    // id.
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                // One output stream serves every copy. It belongs to the socket and is closed
                // together with it.
                val outputStream: OutputStream = socket.outputStream
                
                // Get number of prints from settings (only if not single copy)
                // For auto print, always print once
                val numberOfPrints = if (singleCopy) {
                    1 // Auto print: print once
                } else {
                    // The preference is clamped, so 0 or a negative value becomes 1, and 25
                    // becomes 10.
                    sharedPref.getInt("no_of_print", 1).coerceIn(1, 10) // Manual print: use settings
                }
                
                // Print order bill the specified number of times
                for (copyNumber in 1..numberOfPrints) {
                    // Create bitmap of the order bill
                    val bitmap = createOrderBitmap(context, orderData)
                    
                    // Convert to grayscale
                    val grayscaleBitmap = convertToGrayscale(bitmap)
                    // The colour bitmap is freed as soon as the grayscale copy exists. The receipt
                    // is rebuilt for every copy, which means the logo is also downloaded again for
                    // each copy.
                    bitmap.recycle()
                    
                    // Print using bitmap
                    try {
                        // The try/finally frees the grayscale bitmap even when a write fails. The
                        // exception still propagates to the outer catch.
                        sendBitmapToPrinter(outputStream, grayscaleBitmap)
                    } finally {
                        grayscaleBitmap.recycle()
                    }
                    
                    // Four line feeds advance the paper past the image, then a three-byte GS
                    // sequence closes the copy. flush pushes both out before the pause that
                    // follows.
                    outputStream.write(byteArrayOf(LF, LF, LF, LF))
                    outputStream.write(byteArrayOf(GS, 0x56, 0x00))
                    outputStream.flush()
                    
                    // Give the printer time to finish the copy
                    TimeUnit.MILLISECONDS.sleep(500)
                    
                    // Wait longer between prints to give printer time to recover
                    if (copyNumber < numberOfPrints) {
                        // This longer pause runs only between copies, so the last copy is followed
                        // by just the 500 ms wait.
                        TimeUnit.MILLISECONDS.sleep(2000)
                    }
                }
                
                // Closes the socket on the success path. The finally block closes it again inside
                // runCatching, which swallows any exception from that second close.
                socket.close()
                
                // Show success toast
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "order_printed_successfully", "Order printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                // Failures after the socket was created, including I/O errors from connect itself,
                // JSON errors in the order data and drawing errors, are logged with the order id
                // before the toast is shown.
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printOrder",
                    e,
                    null,
                    mapOf("order_id" to (orderData.optString("orderid", "")))
                )
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Falls back to the exception's class name when it has no message, so the
                    // toast always names a cause.
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Release the printer on every path, so that later prints can connect
                runCatching { openSocket?.close() }
            }
        }.start()
    }
    
    /**
     * Works in two passes over the same JSON fields. First it estimates a canvas height from the
     * rows, dividers and wrap widths that the drawing pass will use; then it draws top to bottom
     * with currentY and crops the result. The estimate must stay at least as tall as the drawn
     * content, because the crop only shrinks the bitmap and Canvas clips anything drawn below the
     * bottom edge. A change to the drawn layout therefore needs the matching change in the
     * estimate.
     */
    private fun createOrderBitmap(context: Context, orderData: JSONObject): Bitmap {
        // Get text size from settings
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val qrCodeEnabled = isQRCodeEnabled(context)
        
        // Get printer width from settings
        val printerWidth = getPrinterWidth(context)
        
        // Calculate required height based on content
        var totalHeight = 0
        
        // Printer logo height (if exists)
        val printerLogoUrl = orderData.optString("printer_logo", "")
        // The logo is loaded here so that its height, scaled to the printer width as drawn below, is reserved
        val logoBitmap = if (printerLogoUrl.isNotEmpty()) loadImageFromUrl(printerLogoUrl) else null
        var logoHeight = 0
        if (logoBitmap != null) {
            // The height the logo will take once scaled to the full width, plus a 10 px gap. For
            // example, a 600×200 logo on 384-dot paper scales by 0.64 to 128 px, giving 138. This
            // matches scaledHeight + 10 in the drawing pass below.
            logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt() + 10
        }
        totalHeight += logoHeight
        
        // Order number header (2x size) - calculate actual height needed
        totalHeight += headerTextSize.toInt() + 2
        // Fixed amounts are reserved for the header, the dividers and the customer and delivery
        // blocks. Space that is not used is removed by the crop at the end.
        totalHeight += 41 // Divider line (35 + 6)
        
        // Customer information
        totalHeight += (LINE_HEIGHT + 1) * 4
        totalHeight += 41 // Divider line
        
        // Delivery information
        totalHeight += (LINE_HEIGHT + 1) * 4
        totalHeight += 41 // Divider line
        
        // Order instruction
        val instruction = orderData.optString("instructions", orderData.optString("orderinstruction", orderData.optString("order_instruction", "")))
        if (instruction.isNotEmpty()) {
            totalHeight += (LINE_HEIGHT + 1) * 2
            totalHeight += 41 // Divider line
        }
        
        // Order items (dynamic based on number of items), each text counted by the lines it wraps onto when drawn
        if (orderData.has("cart")) {
            // A measuring paint with the same size and typeface as boldPaint, which draws the cart
            // rows. This keeps the wrapped line counts here in step with the lines drawn later.
            val measurePaint = Paint().apply {
                this.textSize = textSize
                this.typeface = getTypeface(context)
            }
            val cartArray = orderData.getJSONArray("cart")
            for (i in 0 until cartArray.length()) {
                val item = cartArray.getJSONObject(i)
                // The item size falls back through size_name/sizename and
                // size_value/sizevalue/spicy. formatSizeSuffix returns an empty result when both
                // parts are blank, which lets an addon's size fill it in below.
                var sizeText = formatSizeSuffix(item.optString("size_name", item.optString("sizename", "")), item.optString("size_value", item.optString("sizevalue", item.optString("spicy", ""))))
                
                // Add addon lines if any
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        val comboMenuName = addon.optString("combo_name", addon.optString("combo_menu_name", "")).trim()
                        val addonSizeText = formatSizeSuffix(addon.optString("size_name", addon.optString("sizename", "")), addon.optString("size_value", addon.optString("sizevalue", "")))
                        if (comboMenuName.isNotEmpty()) {
                            val comboText = "(#${addon.optString("combo_menu_code", "")}) $comboMenuName$addonSizeText"
                            // Combo lines wrap at printerWidth - 30 because they are drawn
                            // indented by 30 px.
                            totalHeight += (LINE_HEIGHT + 1) * breakTextIntoLines(comboText, measurePaint, printerWidth - 30).size // Combo menu name lines
                        } else if (sizeText.isEmpty()) {
                            sizeText = addonSizeText // Item size taken from an addon
                        }
                        if (addon.has("topping")) {
                            val toppings = addon.getJSONArray("topping")
                            for (k in 0 until toppings.length()) {
                                val topping = toppings.getJSONObject(k)
                                val toppingText = "+${topping.optString("toppingname", "")} (${CurrencyHelper.formatAmountOnly(context, topping.optString("toppingprice", "0.00"))})"
                                // Toppings are drawn at x = 50, which is why their wrap width is
                                // 50 px narrower than the paper.
                                totalHeight += (LINE_HEIGHT + 1) * breakTextIntoLines(toppingText, measurePaint, printerWidth - 50).size // Topping lines
                            }
                        }
                    }
                }
                
                // Item header, beside its price
                val itemText = "${item.optInt("quantity", 1)}x (#${item.optString("menucode", "")}) ${item.optString("menuname", "")}$sizeText"
                // The item text wraps beside its right-aligned price, so the wrap width subtracts
                // the measured price and a 10 px gap. For example, with a 90 px price on 550-dot
                // paper the text gets 550 - 90 - 10 = 450 px.
                val priceWidth = measurePaint.measureText(CurrencyHelper.formatCurrency(context, item.optString("total_price", "0.00")))
                totalHeight += (LINE_HEIGHT + 1) * breakTextIntoLines(itemText, measurePaint, (printerWidth - priceWidth - 10f).toInt()).size
                
                // Add special instruction if exists
                val specialInstruction = item.optString("specialinstruction", "")
                if (specialInstruction.isNotEmpty()) {
                    val instructionText = "  ${LanguageHelper.getString(context, "instructions", "Instructions")}: $specialInstruction"
                    totalHeight += (LINE_HEIGHT + 1) * breakTextIntoLines(instructionText, measurePaint, printerWidth).size // Special instruction lines
                }
                
                // Add spacing after item
                totalHeight += 2 + 40 // Divider line (will be 1 pixel after adding 2) + spacing to separate orders clearly
            }
        }
        
        // Totals section
        totalHeight += (LINE_HEIGHT + 1) * 15
        // Reserves a fixed block of rows for the totals section, whichever of its optional rows
        // are actually drawn, followed by spacing and a divider.
        totalHeight += 40 // Spacing
        totalHeight += 41 // Divider line
        
        // QR code section (only if enabled and URL exists)
        val qrCodeUrl = orderData.optString("qr_code_url", "")
        if (qrCodeUrl.isNotEmpty() && qrCodeEnabled) {
            // A 20 px gap, the 300 px QR image, 10 + 10 px of spacing and 2 px after the divider.
            // These mirror the steps in the QR drawing block below.
            totalHeight += 20 + 300 + 10 + 10 + 2 // QR code section height
        }
        
        // Footer
        totalHeight += 50
        
        // Create bitmap with calculated dimensions
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.ARGB_8888)
        // The canvas draws straight into the bitmap, so everything drawn below ends up in the
        // returned image.
        val canvas = Canvas(bitmap)
        
        // White background
        canvas.drawColor(Color.WHITE)
        
        // Paint for header text
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            this.typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for regular text
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            this.typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for bold text
        val boldPaint = Paint().apply {
            // Built exactly like textPaint. Both follow the bold preference, so the name only
            // marks it as the paint used for the instruction, item and totals rows.
            color = Color.BLACK
            this.textSize = textSize
            this.typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for lines
        val linePaint = Paint().apply {
            color = Color.BLACK
            // A 2 px stroke. drawLine centres the stroke on currentY, so half of it falls into the
            // row above.
            strokeWidth = 2f
        }
        
        // currentY is the next free y. Text is drawn at its baseline, so each row first adds the
        // text size and then the rest of the row pitch.
        var currentY = PADDING.toFloat()
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                // logoBitmap is null when the download or decoding failed. In that case nothing is
                // drawn here, and no space was reserved for it in the estimate either.
                logoBitmap?.let {
                    val scale = printerWidth.toFloat() / it.width
                    val scaledHeight = (it.height * scale).toInt()
                    // Scaled to exactly printerWidth, so its height matches the space reserved in
                    // the first pass.
                    val scaledLogo = Bitmap.createScaledBitmap(it, printerWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, currentY, null)
                    currentY += scaledHeight + 10
                    // createScaledBitmap may return the source itself when no scaling is needed,
                    // so the scaled bitmap is freed only when it is a different object, and the
                    // source is freed afterwards.
                    if (scaledLogo != it) scaledLogo.recycle()
                    it.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Draw order number header (large)
        currentY += headerTextSize
        val orderId = orderData.optString("orderid", "")
        val orderIdLabel = LanguageHelper.getString(context, "order_id", "Order ID")

        // Only the label is uppercased; the order id is printed as given.
        val orderText = "${orderIdLabel.uppercase()}: $orderId"
        val orderTextWidth = headerPaint.measureText(orderText)
        // Centres the text: x = (width - textWidth) / 2. For example, a 284 px line on 384-dot
        // paper starts at x = 50.
        val orderTextX = (printerWidth - orderTextWidth) / 2
        canvas.drawText(orderText, orderTextX, currentY, headerPaint)
        currentY += headerTextSize
        // The divider sits on the line just below the header's descent, at the header's baseline
        // plus its text size.
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        
        // Draw customer information
        val customerName = orderData.optString("customername", "")
        val customerPhone = orderData.optString("customercellphone", "")
        val customerEmail = orderData.optString("customeremail", "")

        if (customerName.isNotEmpty()) {
            // The name is wrapped against the full paper width, and each wrapped line is centred
            // on its own.
            val nameLines = breakTextIntoLines(customerName, textPaint, printerWidth)
            for (line in nameLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                // Completes the 41 px row pitch. With textSize 32 this adds 9 px after the 32
                // already added to reach the baseline.
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        if (customerPhone.isNotEmpty()) {
            val phoneLines = breakTextIntoLines(customerPhone, textPaint, printerWidth)
            for (line in phoneLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        if (customerEmail.isNotEmpty()) {
            val emailLines = breakTextIntoLines(customerEmail, textPaint, printerWidth)
            for (line in emailLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw delivery address information
        val addressParts = mutableListOf<String>()
        // Area, city and zip are joined with commas, and blank parts are skipped. An order with
        // only a city therefore prints just the city, with no stray commas.
        val deliveryArea = orderData.optString("deliveryarea", "")
        if (deliveryArea.isNotEmpty()) addressParts.add(deliveryArea)
        val deliveryCity = orderData.optString("deliverycity", "")
        if (deliveryCity.isNotEmpty()) addressParts.add(deliveryCity)
        val deliveryZip = orderData.optString("deliveryzip", "")
        if (deliveryZip.isNotEmpty()) addressParts.add(deliveryZip)
        
        if (addressParts.isNotEmpty()) {
            val address = addressParts.joinToString(", ")
            val addressLines = breakTextIntoLines(address, textPaint, printerWidth)
            for (line in addressLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

        }
        currentY += 1
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        
        // Draw delivery type and payment type
        val largeBoldPaint = Paint().apply {
            color = Color.BLACK
            // Four pixels larger than body text and always bold. It is used for the
            // delivery/payment line and the timing line.
            this.textSize = textSize + 4
            this.typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }

        val deliveryType = orderData.optString("deliverytype", "")
        val paymentType = orderData.optString("payment_type", "")

        // Known delivery types get localized labels. Any other value is printed as its raw text in
        // uppercase, and an empty value prints nothing before the separator.
        val deliveryText = when (deliveryType.uppercase()) {
            "DELIVERY" -> LanguageHelper.getString(context, "delivery_delivery", "Delivery")
            "TAKEAWAY" -> LanguageHelper.getString(context, "delivery_takeaway", "Takeaway")
            else -> deliveryType.uppercase()
        }

        // Codes are matched after uppercasing, so "cod" and "COD" both map to the localized cash
        // label. Unknown codes print in uppercase.
        val paymentText = when (paymentType.uppercase()) {
            "COD" -> LanguageHelper.getString(context, "payment_cod", "Cash")
            "ECCARD" -> LanguageHelper.getString(context, "payment_eccard", "EC-Card")
            "PAYPAL" -> LanguageHelper.getString(context, "payment_paypal", "PayPal")
            "STRIPE" -> LanguageHelper.getString(context, "payment_stripe", "Online Payment")
            else -> paymentType.uppercase()
        }

        // Delivery type and payment type share one centred line joined by " - ", which wraps if it
        // is too wide.
        val deliveryLines = breakTextIntoLines(deliveryText + " - " + paymentText, largeBoldPaint, printerWidth)
        for (line in deliveryLines) {
            // This block steps by the larger paint's size. Each row still adds up to LINE_HEIGHT +
            // 1 because the second step subtracts that same size.
            currentY += largeBoldPaint.textSize
            val textWidth = largeBoldPaint.measureText(line)
            val textX = (printerWidth - textWidth) / 2
            canvas.drawText(line, textX, currentY, largeBoldPaint)
            currentY += LINE_HEIGHT - largeBoldPaint.textSize + 1
        }
        
        // Draw ASAP/Pre-Order and delivery time
        val status = if (orderData.optInt("delivery_note_status", 0) == 0) LanguageHelper.getString(context, "asap", "ASAP") else LanguageHelper.getString(context, "pre_order", "Pre-Order")
        // deliverytime is inserted as given. When it is missing, the line ends with the separator
        // alone.
        val timeText = "$status - ${orderData.optString("deliverytime", "")}"
        val timeLines = breakTextIntoLines(timeText, largeBoldPaint, printerWidth)
        for (line in timeLines) {
            currentY += largeBoldPaint.textSize
            val textWidth = largeBoldPaint.measureText(line)
            val textX = (printerWidth - textWidth) / 2
            canvas.drawText(line, textX, currentY, largeBoldPaint)
            currentY += LINE_HEIGHT - largeBoldPaint.textSize + 1
        }
        // Draw delivery date
        val deliveryDate = orderData.optString("deliverydate", "")
        if (deliveryDate.isNotEmpty()) {
            // Reorders a yyyy-MM-dd date into dd-MM-yyyy. Text that does not parse is printed
            // unchanged.
            val formattedDate = formatDate(deliveryDate, "yyyy-MM-dd", "dd-MM-yyyy")
            val dateLines = breakTextIntoLines(formattedDate, textPaint, printerWidth)
            for (line in dateLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw order place date
        val orderDate = orderData.optString("orderdate", "")
        if (orderDate.isNotEmpty()) {
            // Shows the order timestamp as time first, then date, after the localized "Order
            // Place" label.
            val formattedDate = formatOrderDateTime(orderDate)
            val orderPlaceText = LanguageHelper.getString(context, "order_place", "Order Place") + " $formattedDate"
            val placeLines = breakTextIntoLines(orderPlaceText, textPaint, printerWidth)
            for (line in placeLines) {
                currentY += textSize
                val textWidth = textPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        currentY += 1
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)

        // Draw order instruction if exists
        if (instruction.isNotEmpty()) {
            val instructionText = LanguageHelper.getString(context, "instructions", "Instructions") + ": $instruction"
            // Order-level instructions are left-aligned at x = 0, unlike the centred customer
            // block above them.
            val instructionLines = breakTextIntoLines(instructionText, boldPaint, printerWidth)
            for (line in instructionLines) {
                currentY += textSize
                canvas.drawText(line, 0f, currentY, boldPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)

        }
        // Draw order items
        if (orderData.has("cart")) {
            val cartArray = orderData.getJSONArray("cart")
            for (i in 0 until cartArray.length()) {
                val item = cartArray.getJSONObject(i)
                val quantity = item.optInt("quantity", 1)
                val menuCode = item.optString("menucode", "")
                val menuName = item.optString("menuname", "")
                val unitPrice = item.optString("unit_price", "0.00")
                val totalPrice = item.optString("total_price", "0.00")

                // True when any addon has a non-blank combo name. Such items print no size on
                // their own line, because each combo line below carries its own size.
                val hasComboAddon = if (item.has("addons")) {
                    val addonsArray = item.getJSONArray("addons")
                    (0 until addonsArray.length()).any { idx ->
                        val addon = addonsArray.getJSONObject(idx)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        comboName.trim().isNotEmpty()
                    }
                } else {
                    false
                }

                var sizeName = item.optString("size_name", item.optString("sizename", ""))
                var sizeValue = item.optString("size_value", item.optString("sizevalue", item.optString("spicy", "")))

                // Applies only when the item has neither a size name nor a size value and has no
                // combo addon. It walks the addons in order, takes size_name and size_value from
                // the first ones that have them, and stops at the first addon that supplies
                // either. For example, an addon with only size_value "Hot" gives the item line the
                // suffix " (Hot)".
                if (sizeName.isEmpty() && sizeValue.isEmpty() && !hasComboAddon && item.has("addons")) {
                    val addonsArray = item.getJSONArray("addons")
                    for (addonIdx in 0 until addonsArray.length()) {
                        val addon = addonsArray.getJSONObject(addonIdx)
                        val comboName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        if (comboName.trim().isNotEmpty()) {
                            continue
                        }
                        if (addon.has("size_name") && sizeName.isEmpty()) {
                            sizeName = addon.optString("size_name", "")
                        }
                        if (addon.has("size_value") && sizeValue.isEmpty()) {
                            sizeValue = addon.optString("size_value", "")
                        }
                        if (sizeName.isNotEmpty() || sizeValue.isNotEmpty()) {
                            break
                        }
                    }
                }
                // Item line: quantity x menuname with size, price on right
                val itemLine = buildString {
                    append("${quantity}x ")
                    // The "(#code) " prefix is added only when menucode is not empty.
                    if (menuCode.isNotEmpty()) append("(#$menuCode) ")
                    append(menuName)
                    if (!hasComboAddon) {
                        append(formatSizeSuffix(sizeName, sizeValue))
                    }
                }
                
                val priceText = CurrencyHelper.formatCurrency(context, totalPrice)
                // The price is right-aligned: its x is the paper width minus the price's measured
                // width.
                val priceX = printerWidth - boldPaint.measureText(priceText)
                val namePaddingRight = 10f
                // The item text must end 10 px before the price. For example, a price starting at
                // x = 460 leaves 450 px for the name, matching the estimate's wrap width.
                val maxNameWidth = (priceX - namePaddingRight).toInt()
                val itemLines = breakTextIntoLines(itemLine, boldPaint, maxNameWidth)
                for ((idx, line) in itemLines.withIndex()) {
                    currentY += textSize
                    canvas.drawText(line, 0f, currentY, boldPaint)
                    if (idx == 0) {
                        // The price is drawn only beside the first wrapped line of the item.
                        canvas.drawText(priceText, priceX, currentY, boldPaint)
                    }
                    currentY += LINE_HEIGHT - textSize + 1
                }
                
                // Add-ons - Priority: Combo Menu Name with _combo_menu_code, otherwise regular addon info
                if (item.has("addons")) {
                    val addons = item.getJSONArray("addons")
                    for (j in 0 until addons.length()) {
                        val addon = addons.getJSONObject(j)
                        
                        // Priority 1: Combo Menu Name (don't show combo_menu_code and id in _combo_menu_code)
                        val comboMenuName = addon.optString("combo_name", addon.optString("combo_menu_name", ""))
                        val trimmedComboMenuName = comboMenuName.trim()
                        val comboMenuCode = addon.optString("combo_menu_code", "")
                            // Only combo addons get a line of their own. For other addons, only
                            // their toppings are printed.
                            if (trimmedComboMenuName.isNotEmpty()) {
                                // Show combo name with size/spiciness format: comboMenuName + (sizeName , sizeValue)
                                // Show code with # only when menucode is available
                            val addonLine = buildString {
                                if (comboMenuCode.isNotEmpty()) append("(#$comboMenuCode) ")
                                // The name is normalized here and again inside formatSizeSuffix.
                                // Trimming twice gives the same result, so a lone dot or "null"
                                // still disappears.
                                val addonSizeName = normalizeSizeName(addon.optString("size_name", addon.optString("sizename", "")))
                                val addonSizeValue = addon.optString("size_value", addon.optString("sizevalue", ""))
                                append(trimmedComboMenuName)
                                append(formatSizeSuffix(addonSizeName, addonSizeValue))
                            }
                            // Wrapped 30 px narrower because the lines are drawn at x = 30, which
                            // keeps them inside the right edge.
                            val addonLines = breakTextIntoLines(addonLine, boldPaint, printerWidth - 30)
                            for (line in addonLines) {
                                currentY += textSize
                                canvas.drawText(line, 30f, currentY, boldPaint)
                                currentY += LINE_HEIGHT - textSize + 1
                            }
                        }
                        
                        
                        // Show toppings
                        if (addon.has("topping")) {
                            val toppings = addon.getJSONArray("topping")
                            for (k in 0 until toppings.length()) {
                                val topping = toppings.getJSONObject(k)
                                val toppingName = topping.optString("toppingname", "")
                                val toppingPrice = topping.optString("toppingprice", "0.00")
                                // Toppings without a name are skipped when drawing.
                                if (toppingName.isNotEmpty()) {
                                    // Each topping prints as "+name (amount)". The amount is
                                    // formatted by CurrencyHelper.formatAmountOnly rather than
                                    // formatCurrency, which is used for the prices.
                                    val toppingLine = "+${toppingName} (${CurrencyHelper.formatAmountOnly(context, toppingPrice)})"
                                    val toppingLines = breakTextIntoLines(toppingLine, boldPaint, printerWidth - 50)
                                    for (line in toppingLines) {
                                        currentY += textSize
                                        canvas.drawText(line, 50f, currentY, boldPaint)
                                        currentY += LINE_HEIGHT - textSize + 1
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Special instruction for item
                val specialInstruction = item.optString("specialinstruction", "")
                if (specialInstruction.isNotEmpty()) {
                    // Item instructions start with two spaces as an indent and are drawn
                    // left-aligned across the full width.
                    val instructionText = "  ${LanguageHelper.getString(context, "instructions", "Instructions")}: $specialInstruction"
                    val instructionLines = breakTextIntoLines(instructionText, boldPaint, printerWidth)
                    for (line in instructionLines) {
                        currentY += textSize
                        canvas.drawText(line, 0f, currentY, boldPaint)
                        currentY += LINE_HEIGHT - textSize + 1
                    }
                }
                
                // Every cart entry ends with its own divider, one pixel below its last row.
                currentY += 1
                canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            }
        }
        
        // Opens the totals block one pixel past the last divider and moves down to the subtotal's
        // baseline.
        currentY += 1 + textSize
        val subtotal = orderData.optString("ordersubtotal", "0.00")
        canvas.drawText(LanguageHelper.getString(context, "order_subtotal", "Order Subtotal") + ":", 0f, currentY, boldPaint)
        val subtotalPriceText = CurrencyHelper.formatCurrency(context, subtotal)
        // The subtotal is right-aligned like the item prices, using the same paint.
        val priceX = printerWidth - boldPaint.measureText(subtotalPriceText)
        canvas.drawText(subtotalPriceText, priceX, currentY, boldPaint)
        currentY += LINE_HEIGHT - textSize + 1
        
        // Dynamic Tax Values - Display all tax_value and tax_name properly
        // Display tax_value1 and tax_name1
        val taxName1 = orderData.optString("tax_name1", "")
        val taxValue1 = orderData.optString("tax_value1", "")
        // A blank name falls back to the localized tax_7 label, and a blank value falls back to
        // percent_tax_7. The row therefore works with either shape of payload.
        val finalTaxName1 = if (taxName1.isNotBlank()) taxName1 else LanguageHelper.getString(context, "tax_7", "Tax 7%")
        val finalTaxValue1 = if (taxValue1.isNotBlank()) taxValue1 else orderData.optString("percent_tax_7", "0.00")
        
        // Shown only when the value parses as a number other than zero. "0", "0.00" and
        // non-numeric text all hide the row.
        if (finalTaxValue1.isNotEmpty() && finalTaxValue1.toDoubleOrNull() != null && finalTaxValue1.toDoubleOrNull() != 0.0) {
            currentY += textSize
            canvas.drawText("$finalTaxName1:", 0f, currentY, boldPaint)
            val taxPriceText1 = CurrencyHelper.formatCurrency(context, finalTaxValue1)
            val taxPriceX1 = printerWidth - boldPaint.measureText(taxPriceText1)
            canvas.drawText(taxPriceText1, taxPriceX1, currentY, boldPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        
        // Display tax_value2 and tax_name2
        val taxName2 = orderData.optString("tax_name2", "")
        val taxValue2 = orderData.optString("tax_value2", "")
        // Same fallback and visibility rules as the first tax row, using tax_19 and percent_tax_19
        // instead.
        val finalTaxName2 = if (taxName2.isNotBlank()) taxName2 else LanguageHelper.getString(context, "tax_19", "Tax 19%")
        val finalTaxValue2 = if (taxValue2.isNotBlank()) taxValue2 else orderData.optString("percent_tax_19", "0.00")
        
        if (finalTaxValue2.isNotEmpty() && finalTaxValue2.toDoubleOrNull() != null && finalTaxValue2.toDoubleOrNull() != 0.0) {
            currentY += textSize
            canvas.drawText("$finalTaxName2:", 0f, currentY, boldPaint)
            val taxPriceText2 = CurrencyHelper.formatCurrency(context, finalTaxValue2)
            val taxPriceX2 = printerWidth - boldPaint.measureText(taxPriceText2)
            canvas.drawText(taxPriceText2, taxPriceX2, currentY, boldPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        
        // Dynamic Additional Charges - Display discount, coupon, delivery charge, extra cost
        val discount = orderData.optString("total_discount", "0.00")
        if (discount.isNotEmpty() && discount != "0.00" && discount.toDoubleOrNull() != 0.0) {
            currentY += textSize
            canvas.drawText(LanguageHelper.getString(context, "discount", "Discount") + ":", 0f, currentY, boldPaint)
            val discountText = CurrencyHelper.formatCurrency(context, discount)
            val discountX = printerWidth - boldPaint.measureText(discountText)
            canvas.drawText(discountText, discountX, currentY, boldPaint)
            
            currentY += LINE_HEIGHT - textSize + 1
        }
        
        // Calculate and show coupon discount
        val couponCode = orderData.optString("coupon_code", "")
        // A non-empty coupon code gets its own row with the code right-aligned. The amount row
        // follows only when coupon_amt is non-zero under the same rule as the discount.
        if (couponCode.isNotEmpty()) {
            currentY += textSize
            canvas.drawText(LanguageHelper.getString(context, "coupon_code", "Coupon Code") + ":", 0f, currentY, boldPaint)
            canvas.drawText(couponCode, printerWidth - boldPaint.measureText(couponCode), currentY, boldPaint)
            currentY += LINE_HEIGHT - textSize + 1

            val couponAmount = orderData.optString("coupon_amt", "0.00")
            if (couponAmount.isNotEmpty() && couponAmount != "0.00" && couponAmount.toDoubleOrNull() != 0.0) {
                currentY += textSize
                canvas.drawText(LanguageHelper.getString(context, "coupon_amount", "Coupon Amount") + ":", 0f, currentY, boldPaint)
                val couponAmountText = CurrencyHelper.formatCurrency(context, couponAmount)
                val couponAmountX = printerWidth - boldPaint.measureText(couponAmountText)
                canvas.drawText(couponAmountText, couponAmountX, currentY, boldPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }

        val deliveryCharge = orderData.optString("delivery_charged", "0.00")
        // Same visibility rule as the discount row: zero values are hidden, and non-numeric text
        // is printed.
        if (deliveryCharge.isNotEmpty() && deliveryCharge != "0.00" && deliveryCharge.toDoubleOrNull() != 0.0) {
            currentY += textSize
            canvas.drawText(LanguageHelper.getString(context, "delivery_charge", "Delivery Charge") + ":", 0f, currentY, boldPaint)
            val deliveryText = CurrencyHelper.formatCurrency(context, deliveryCharge)
            val deliveryX = printerWidth - boldPaint.measureText(deliveryText)
            canvas.drawText(deliveryText, deliveryX, currentY, boldPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        
        val extraCost = orderData.optString("extra_cost", "0.00")
        if (extraCost.isNotEmpty() && extraCost != "0.00" && extraCost.toDoubleOrNull() != 0.0) {
            currentY += textSize
            canvas.drawText(LanguageHelper.getString(context, "extra_cost", "Extra Cost") + ":", 0f, currentY, boldPaint)
            val extraText = CurrencyHelper.formatCurrency(context, extraCost)
            val extraX = printerWidth - boldPaint.measureText(extraText)
            canvas.drawText(extraText, extraX, currentY, boldPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        
        currentY += 1
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        
        // Draw total price
        currentY += textSize
        // The total row is always drawn and shows a formatted 0.00 when ordertotalprice is
        // missing.
        val total = orderData.optString("ordertotalprice", "0.00")
        canvas.drawText(LanguageHelper.getString(context, "total_price", "Total Price") + ":", 0f, currentY, boldPaint)
        val totalPriceText = CurrencyHelper.formatCurrency(context, total)
        val totalPriceX = printerWidth - boldPaint.measureText(totalPriceText)
        canvas.drawText(totalPriceText, totalPriceX, currentY, boldPaint)
        currentY += LINE_HEIGHT - textSize + 1
        
        // Draw QR code if available and enabled
        if (qrCodeUrl.isNotEmpty() && qrCodeEnabled) {
            currentY += 20
            try {
                // Draws a 300 px QR code centred on the paper. A null result or any exception
                // leaves only the spacing and the divider.
                val qrBitmap = generateQRCode(qrCodeUrl, 300)
                qrBitmap?.let {
                    val qrX = (printerWidth - it.width) / 2f
                    canvas.drawBitmap(it, qrX, currentY, null)
                    currentY += it.height + 10
                    // Freed right after drawing; the canvas has already copied its pixels into the
                    // receipt bitmap.
                    it.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            currentY += 10
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 2
        }
        
        // Crop bitmap to actual content height (remove only unused space)
        // Use currentY after last item to ensure we don't cut off totals section
        val finalHeight = (currentY + 20 + 85).toInt() // Add more padding to ensure totals are fully visible
        val croppedBitmap = if (finalHeight < bitmap.height) {
            // createBitmap with a sub-rectangle returns a new bitmap, so the full-height one can
            // be freed below.
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (croppedBitmap != bitmap) bitmap.recycle()
        
        return croppedBitmap
    }
    
    /**
     * Trims the value and treats a lone "." or the text "null" in any case as no size.
     */
    private fun normalizeSizeName(value: String): String {
        val trimmed = value.trim()
        return if (trimmed == "." || trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }

    /**
     * Returns " (name value)" with a leading space, or an empty result when both parts are blank.
     * For example, ("Large", "Hot") gives " (Large Hot)", ("." , "Hot") gives " (Hot)", and
     * ("null", "") gives nothing. The leading space lets callers append the result straight after
     * a name.
     */
    private fun formatSizeSuffix(sizeName: String, sizeValue: String): String {
        val normalizedSizeName = normalizeSizeName(sizeName)
        // A size value of "null" is dropped, but a lone "." is kept here, unlike the size name.
        val normalizedSizeValue = sizeValue.trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
        val values = listOf(normalizedSizeName, normalizedSizeValue ?: "")
            .filter { it.isNotEmpty() }
        return if (values.isNotEmpty()) " (${values.joinToString(" ")})" else ""
    }

    /**
     * Builds a new bitmap of the same size and leaves the source untouched; callers free the
     * source themselves. All pixels are read into one IntArray, so while this runs, memory holds
     * width × height ints on top of both bitmaps.
     */
    private fun convertToGrayscale(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        for (i in pixels.indices) {
            val pixel = pixels[i]
            val r = Color.red(pixel)
            val g = Color.green(pixel)
            val b = Color.blue(pixel)
            
            // Convert to grayscale using luminance formula
            val gray = (r * 0.299 + g * 0.587 + b * 0.114).toInt()
            // Writes the same value into all three channels and makes the pixel opaque, which lets
            // bitmapTo1BitData read only the red channel.
            val grayColor = Color.rgb(gray, gray, gray)
            pixels[i] = grayColor
        }
        
        grayscaleBitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return grayscaleBitmap
    }
    
    /**
     * Streams the image as raster bands of at most MAX_CHUNK_HEIGHT rows. Each band is cut from
     * the bitmap, packed to one bit per dot, and written after an 8-byte header. Each band is
     * flushed before the next one is cut.
     */
    private fun sendBitmapToPrinter(outputStream: OutputStream, bitmap: Bitmap) {
        val width = bitmap.width
        val height = bitmap.height
        // Rounds the width up to whole bytes. 384 dots give 48 bytes; 550 dots give 69 bytes,
        // whose last byte holds 6 image bits and 2 zero padding bits.
        val bytesPerRow = (width + 7) / 8
        
        // ESC followed by 0x40 is written once, before the first band of each image.
        outputStream.write(byteArrayOf(ESC, 0x40))
        
        // Convert bitmap to printer format and send in chunks
        var y = 0
        while (y < height) {
            // The last band takes whatever rows remain. For example, a 600-row image goes out as
            // bands of 255, 255 and 90 rows.
            val actualChunkHeight = minOf(MAX_CHUNK_HEIGHT, height - y)
            val chunk = Bitmap.createBitmap(bitmap, 0, y, width, actualChunkHeight)
            
            val bitmapData = bitmapTo1BitData(chunk)
            chunk.recycle()
            
            // Header: GS, three fixed bytes, then bytesPerRow and the band height, each as a low
            // byte followed by a high byte. For example, 69 bytes per row and 90 rows give 0x45
            // 0x00 0x5A 0x00.
            outputStream.write(byteArrayOf(GS, 0x76, 0x30, 0x00,
                (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(),
                (actualChunkHeight and 0xFF).toByte(), (actualChunkHeight shr 8).toByte()))
            outputStream.write(bitmapData)           
            outputStream.flush()
            
            y += actualChunkHeight
        }
    }
    
    // Convert bitmap to 1-bit per pixel data (for raster-stream printing)
    // Format: Each pixel is 1 bit (0 = white, 1 = black)
    // Packed into bytes, width/8 bytes per row
    private fun bitmapTo1BitData(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        
        // Get pixel data
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // Calculate bytes needed: width bits rounded up to bytes * height
        val bytesPerRow = (width + 7) / 8
        val totalBytes = bytesPerRow * height
        
        // Starts all zero, so every pixel, and the padding bits at the end of each row, default to
        // white. Only dark pixels set bits.
        val imageData = ByteArray(totalBytes)
        
        // Convert pixels to bits
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixelIndex = y * width + x
                val pixel = pixels[pixelIndex]
                
                // Check if pixel is dark (grayscale value < 128)
                val isDark = Color.red(pixel) < 128
                
                // A red value below 128 counts as black. Reading one channel is enough because the
                // input is the gray image from convertToGrayscale.
                if (isDark) {
                    // Set bit for black pixel
                    val byteIndex = y * bytesPerRow + (x / 8)
                    val bitIndex = 7 - (x % 8) // MSB first
                    imageData[byteIndex] = (imageData[byteIndex].toInt() or (1 shl bitIndex)).toByte()
                }
            }
        }
        
        return imageData
    }
    
    /**
     * Parses with inputFormat and reformats with outputFormat. It returns the original text on any
     * parse failure or null result, so callers can print the result without checks. The formatters
     * are created on each call because SimpleDateFormat is not thread-safe, and several print
     * threads may run at once.
     */
    private fun formatDate(dateString: String, inputFormat: String, outputFormat: String): String {
        return try {
            val inputFormatter = SimpleDateFormat(inputFormat, Locale.getDefault())
            val outputFormatter = SimpleDateFormat(outputFormat, Locale.getDefault())
            // parse reads from the start of the string and ignores any trailing text, so a value
            // with a time after the date still parses with a date-only pattern.
            val date = inputFormatter.parse(dateString)
            date?.let { outputFormatter.format(it) } ?: dateString
        } catch (e: Exception) {
            dateString
        }
    }
    
    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into "HH:mm | dd-MM-yyyy". Input that does not
     * match, such as a date without a time, is returned unchanged and printed raw.
     */
    private fun formatOrderDateTime(dateTimeString: String): String {
        return try {
            // Input format: yyyy-MM-dd HH:mm:ss
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

            val date = inputFormat.parse(dateTimeString)

            if (date != null) {
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
                val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                val timeStr = timeFormat.format(date)
                val dateStr = dateFormat.format(date)
                "$timeStr | $dateStr"
            } else {
                dateTimeString
            }
        } catch (e: Exception) {
            dateTimeString
        }
    }

    /**
     * Greedy word wrap. Words are split on single spaces and added while the measured line still
     * fits maxWidth; a word that would overflow starts a new line. A word wider than maxWidth on
     * its own is split into characters by breakLongWord. Empty text returns an empty list, so
     * callers' loops draw nothing and advance no space. Repeated spaces produce empty words that
     * keep the extra spaces inside a line.
     */
    private fun breakTextIntoLines(text: String, paint: Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = StringBuilder()
        
        for (word in words) {
            // The candidate line is measured with its joining space included, because that space
            // takes width too.
            val testLine = if (currentLine.isEmpty()) word else "${currentLine} $word"
            val textWidth = paint.measureText(testLine)
            
            if (textWidth <= maxWidth) {
                if (currentLine.isNotEmpty()) {
                    currentLine.append(" ")
                }
                currentLine.append(word)
            } else {
                // Emits the line built so far before handling the word that did not fit.
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                    currentLine = StringBuilder()
                }
                // If a single word is too long, break it
                if (paint.measureText(word) > maxWidth) {
                    // Break the long word character by character
                    val brokenWord = breakLongWord(word, paint, maxWidth)
                    // Each piece of a split word becomes a line of its own. The last piece is not
                    // joined with the next word, so it can stand on a short line.
                    lines.addAll(brokenWord)
                } else {
                    // The word fits on its own, so it opens the new line.
                    currentLine.append(word)
                }
            }
        }
        
        // Emits the final, partly filled line.
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        return lines
    }
    
    /**
     * Repeatedly takes the longest prefix whose measured width fits maxWidth, shrinking one
     * character at a time from the full remaining length. If not even one character fits, one
     * character is taken anyway, so the loop always moves forward and ends. The cost grows with
     * the square of the word length, because every shrink step measures again.
     */
    private fun breakLongWord(word: String, paint: Paint, maxWidth: Int): List<String> {
        val lines = mutableListOf<String>()
        var remaining = word
        
        while (remaining.isNotEmpty()) {
            // Find how many characters fit in maxWidth
            var endIndex = remaining.length
            while (endIndex > 0) {
                val chunk = remaining.substring(0, endIndex)
                if (paint.measureText(chunk) <= maxWidth) {
                    break
                }
                endIndex--
            }
            
            if (endIndex == 0) endIndex = 1 // At least one character
            lines.add(remaining.substring(0, endIndex))
            remaining = remaining.substring(endIndex)
        }
        
        return lines
    }
    
    /**
     * Downloads and decodes an image synchronously, with 10-second connect and read timeouts. It
     * does network I/O on the calling thread, which on Android must not be the main thread; here
     * it is called from the builders, which run on the print threads. It returns null on any
     * failure, and decodeStream itself returns null for data it cannot decode.
     */
    private fun loadImageFromUrl(imageUrl: String): Bitmap? {
        return try {
            val url = URL(imageUrl)
            // The cast expects an http or https URL. For another scheme the cast throws, the catch
            // below handles it, and the result is null.
            val connection = url.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.doInput = true
            connection.connect()
            
            val inputStream = connection.inputStream
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream.close()
            connection.disconnect()
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Encodes the text as a QR code with ZXing at the requested size, using UTF-8 and a quiet zone
     * of one module. The matrix is then copied into an ARGB bitmap one pixel at a time. Returns
     * null for empty input or any encoding error.
     */
    private fun generateQRCode(url: String, size: Int): Bitmap? {
        return try {
            if (url.isEmpty()) return null
            
            val writer = MultiFormatWriter()
            val hints = HashMap<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 1
            val bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, size, size, hints)
            
            // ZXing can return a matrix larger than requested when the code needs more modules
            // than fit. The bitmap therefore uses the matrix size, and callers centre it by its
            // own width.
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            
            bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Uses the same connection flow as printOrder but prints a single copy of the sales report.
     * Errors are not logged through PrinterLogHelper. The socket is closed right after flushing,
     * without the 500 ms wait the other print methods use.
     */
    fun printSalesReport(context: Context, reportData: JSONObject) {
        Thread {
            var openSocket: BluetoothSocket? = null
            try {
                // Get selected printer address
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = sharedPref.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Get Bluetooth adapter
                val bluetoothAdapter = getBluetoothAdapter(context)
                
                // Same early checks as printOrder: a missing address or an unusable adapter ends
                // the job with a toast before any socket exists.
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val printerDevice: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    printerDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString(SPP_UUID)
                    )
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                openSocket = socket
                
                try {
                    // As in printOrder, an IOException from connect reaches the outer catch and is
                    // shown in the "Print failed" toast with its message.
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap of sales report
                val bitmap = createSalesReportBitmap(context, reportData)
                val grayscaleBitmap = convertToGrayscale(bitmap)
                bitmap.recycle()
                
                // Print using bitmap
                try {
                    sendBitmapToPrinter(outputStream, grayscaleBitmap)
                } finally {
                    grayscaleBitmap.recycle()
                }
                
                outputStream.write(byteArrayOf(LF, LF, LF, LF))
                outputStream.write(byteArrayOf(GS, 0x56, 0x00))
                outputStream.flush()
                
                socket.close()
                // Show success toast
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "sales_report_printed", "Sales report printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // The failure toast uses the localized print_failed_colon label followed by
                    // the exception's message.
                    Toast.makeText(context, LanguageHelper.getString(context, "print_failed_colon", "Print failed") + ": ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Release the printer on every path, so that later prints can connect
                runCatching { openSocket?.close() }
            }
        }.start()
    }
    
    /**
     * The canvas height does not depend on the data. It reserves the logo, three header heights
     * and a fixed 2610 px, then crops to the last y plus 150 px. The delivery_type,
     * payment_methods and summary sections are drawn only when those keys exist. Each one is a
     * centred uppercase title, label/amount rows and a closing divider.
     */
    private fun createSalesReportBitmap(context: Context, reportData: JSONObject): Bitmap {
        // Get text size from settings
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        
        // Get printer width from settings
        val printerWidth = getPrinterWidth(context)
        
        // Calculate required height
        var totalHeight = 0
        
        // Printer logo height (if exists)
        val printerLogoUrl = reportData.optString("printer_logo", "")
        // The logo is loaded here so that its height, scaled to the printer width as drawn below, is reserved
        val logoBitmap = if (printerLogoUrl.isNotEmpty()) loadImageFromUrl(printerLogoUrl) else null
        var logoHeight = 0
        if (logoBitmap != null) {
            logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt() + 10
        }
        totalHeight += logoHeight
        // Three header heights: one covers the date range row and one the "Sales Report" heading.
        // The fixed amount on the next line covers everything below.
        totalHeight += headerTextSize.toInt() * 3 // Restaurant name, date range, sales report header
        
        totalHeight += 2460 + 150 // Total content height
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // White background
        canvas.drawColor(Color.WHITE)
        
        // Paint for header text
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for regular text
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for bold text
        val boldPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for lines
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var currentY = PADDING.toFloat()
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                logoBitmap?.let {
                    val scale = printerWidth.toFloat() / it.width
                    val scaledHeight = (it.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(it, printerWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, currentY, null)
                    currentY += scaledHeight + 10
                    if (scaledLogo != it) scaledLogo.recycle()
                    it.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Draw date range
        currentY += textPaint.textSize
        val startDate = reportData.optString("start_date", "")
        val endDate = reportData.optString("end_date", "")
        // The " - " separator is always inserted. A missing end date leaves a trailing dash, and a
        // missing start date leaves a leading one.
        var dateRangeText = ""
        if (startDate.isNotEmpty()) {
            dateRangeText += formatDate(startDate, "yyyy-MM-dd", "dd-MM-yyyy")
        }
        dateRangeText += " - "
        if (endDate.isNotEmpty()) {
            dateRangeText += formatDate(endDate, "yyyy-MM-dd", "dd-MM-yyyy")
        }
        val datePaint = Paint().apply {
            color = Color.BLACK
            // The date range is bold and one pixel smaller than body text.
            this.textSize = textPaint.textSize - 1f
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        val dateTextWidth = datePaint.measureText(dateRangeText)
        val dateTextX = (printerWidth - dateTextWidth) / 2
        canvas.drawText(dateRangeText, dateTextX, currentY, datePaint)
        currentY += LINE_HEIGHT - textSize + 1
        
        // Draw "SALES REPORT" header
        currentY += headerTextSize
        val salesReportText = LanguageHelper.getString(context, "sales_report_heading", "Sales Report").uppercase()
        val salesReportTextWidth = headerPaint.measureText(salesReportText)
        val salesReportTextX = (printerWidth - salesReportTextWidth) / 2
        canvas.drawText(salesReportText, salesReportTextX, currentY, headerPaint)
        // Steps past the heading's descent plus one pixel before drawing the divider under it.
        currentY += headerTextSize + 1
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 2
        
        // Draw Order Type (DELIVERY/PICKUP)
        if (reportData.has("delivery_type")) {
            // getJSONObject throws when delivery_type exists but is not an object. The exception
            // ends the print through printSalesReport's catch.
            val deliveryType = reportData.getJSONObject("delivery_type")
            currentY += textPaint.textSize + 1
            val orderTypeText = LanguageHelper.getString(context, "order_type_full", LanguageHelper.getString(context, "order_type", "Order Type")).uppercase()
            val orderTypeTextWidth = textPaint.measureText(orderTypeText)
            val orderTypeTextX = (printerWidth - orderTypeTextWidth) / 2
            canvas.drawText(orderTypeText, orderTypeTextX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
            
            if (deliveryType.has("delivery")) {
                val delivery = deliveryType.getJSONObject("delivery")
                val count = delivery.optInt("count", 0)
                val amount = delivery.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                // Rows with a count of 0, or with no count, are skipped even when an amount is
                // present.
                if (count > 0) {
                    currentY += textPaint.textSize + 1
                    // The label and count go on the left; the formatted amount is right-aligned on
                    // the same baseline.
                    canvas.drawText(LanguageHelper.getString(context, "delivery", "DELIVERY") + " $count", 0f, currentY, textPaint)
                    val amountX = printerWidth - textPaint.measureText(amountText)
                    canvas.drawText(amountText, amountX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
            
            if (deliveryType.has("pickup")) {
                val pickup = deliveryType.getJSONObject("pickup")
                val count = pickup.optInt("count", 0)
                val amount = pickup.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                if (count > 0) {
                    currentY += textPaint.textSize + 1
                    canvas.drawText(LanguageHelper.getString(context, "pickup", "PICKUP") + " $count", 0f, currentY, textPaint)
                    val amountX = printerWidth - textPaint.measureText(amountText)
                    canvas.drawText(amountText, amountX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
            currentY += 10
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 3
        }
        
        // Draw Payment Mode
        if (reportData.has("payment_methods")) {
            val paymentMethods = reportData.getJSONObject("payment_methods")
            currentY += textPaint.textSize + 1
            val paymentModeText = LanguageHelper.getString(context, "payment_mode", "Payment mode").uppercase()
            val paymentModeTextWidth = textPaint.measureText(paymentModeText)
            val paymentModeTextX = (printerWidth - paymentModeTextWidth) / 2
            canvas.drawText(paymentModeText, paymentModeTextX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
            
            // Every key under payment_methods becomes a row, in the order the JSONObject's keys()
            // iterator returns them. Each value has to be an object, or getJSONObject throws and
            // ends the print.
            val keys = paymentMethods.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val payment = paymentMethods.getJSONObject(key)
                val count = payment.optInt("count", 0)
                val amount = payment.optString("amount", "0.00")
                val amountText = CurrencyHelper.formatCurrency(context, amount)
                if (count > 0) {
                    currentY += textPaint.textSize + 1
                    val paymentName = key.uppercase()
                    // Known codes map to localized names. Other keys keep their spelling with the
                    // first letter capitalized, so "voucher" becomes "Voucher".
                    val displayName = when (paymentName) {
                        "COD" -> LanguageHelper.getString(context, "payment_cod", "Cash")
                        "ECCARD" -> LanguageHelper.getString(context, "payment_eccard", "EC-Card")
                        "PAYPAL" -> LanguageHelper.getString(context, "payment_paypal", "PayPal")
                        "STRIPE" -> LanguageHelper.getString(context, "payment_stripe", "Online Payment")
                        else -> key.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                    }
                    canvas.drawText("$displayName $count", 0f, currentY, textPaint)
                    val amountX = printerWidth - textPaint.measureText(amountText)
                    canvas.drawText(amountText, amountX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
            currentY += 10
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 3
        }
        
        // Draw Summary
        if (reportData.has("summary")) {
            val summary = reportData.getJSONObject("summary")
            currentY += textPaint.textSize + 1
            val summaryText = LanguageHelper.getString(context, "summary", "Summary").uppercase()
            val summaryTextWidth = textPaint.measureText(summaryText)
            val summaryTextX = (printerWidth - summaryTextWidth) / 2
            canvas.drawText(summaryText, summaryTextX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
            
            // Parsed as a Double first, so values such as "12.0" still give 12. Unparseable text
            // gives 0, which hides the row.
            val totalOrders = summary.optString("total_orders", "0").toDoubleOrNull()?.toInt() ?: 0
            val totalAmount = summary.optString("total_amount", "0.00")
            val totalAmountText = CurrencyHelper.formatCurrency(context, totalAmount)

            if (totalOrders != 0) {
                currentY += textPaint.textSize + 1
                canvas.drawText(LanguageHelper.getString(context, "total_order", "total order"), 0f, currentY, textPaint)
                val ordersX = printerWidth - textPaint.measureText(totalOrders.toString())
                canvas.drawText(totalOrders.toString(), ordersX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            // Hidden only when the amount parses to zero. Unparseable text gives null, which is
            // not 0.0, so it is still printed.
            if (totalAmount.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                canvas.drawText(LanguageHelper.getString(context, "total_amount", "Total Amount"), 0f, currentY, textPaint)
                val amountX = printerWidth - textPaint.measureText(totalAmountText)
                canvas.drawText(totalAmountText, amountX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            // cancelled_orders is read from the top level of reportData, not from inside summary.
            // It is drawn within the summary block, and only when its count is positive.
            if (reportData.has("cancelled_orders")) {
                val cancelledOrders = reportData.getJSONObject("cancelled_orders")
                val cancelledCount = cancelledOrders.optInt("count", 0)
                val cancelledAmount = cancelledOrders.optString("amount", "0.00")
                val cancelledAmountText = CurrencyHelper.formatCurrency(context, cancelledAmount)
                if (cancelledCount > 0) {
                    currentY += textPaint.textSize + 1
                    canvas.drawText(LanguageHelper.getString(context, "cancel_order", "Cancel order") + " $cancelledCount", 0f, currentY, textPaint)
                    val cancelledX = printerWidth - textPaint.measureText(cancelledAmountText)
                    canvas.drawText(cancelledAmountText, cancelledX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }

            // The check reads total_tax_7 with the default "0", and the printed amount reads the
            // same key with the default "0.00". The two differ only when the key is missing, and a
            // missing key hides the row anyway.
            val tax7 = summary.optString("total_tax_7", "0")
            if (tax7.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                val taxLabel1 = LanguageHelper.getString(context, "tax_7", "Tax 7%") // Default for Tax Value
                val tax7Amount = summary.optString("total_tax_7", "0.00")
                val tax7Text = CurrencyHelper.formatCurrency(context, tax7Amount)
                
                canvas.drawText(taxLabel1, 0f, currentY, textPaint)
                val tax7X = printerWidth - textPaint.measureText(tax7Text)
                canvas.drawText(tax7Text, tax7X, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            // Same rules as the 7% row, applied to total_tax_19 with the localized tax_19 label.
            val tax19 = summary.optString("total_tax_19", "0")
            if (tax19.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                val taxLabel2 = LanguageHelper.getString(context, "tax_19", "Tax 19%") // Default for Tax Value
                val tax19Amount = summary.optString("total_tax_19", "0.00")
                val tax19Text = CurrencyHelper.formatCurrency(context, tax19Amount)
                
                canvas.drawText(taxLabel2, 0f, currentY, textPaint)
                val tax19X = printerWidth - textPaint.measureText(tax19Text)
                canvas.drawText(tax19Text, tax19X, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            // Delivery charges, discounts and extra costs below follow the same rule: hidden when
            // zero, printed otherwise.
            val deliveryCharges = summary.optString("total_delivery_charges", "0")
            if (deliveryCharges.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                canvas.drawText(LanguageHelper.getString(context, "delivery_charge", "Delivery Charge"), 0f, currentY, textPaint)
                val deliveryChargesAmount = summary.optString("total_delivery_charges", "0.00")
                val deliveryChargesAmountText = CurrencyHelper.formatCurrency(context, deliveryChargesAmount)
                val deliveryChargesX = printerWidth - textPaint.measureText(deliveryChargesAmountText)
                canvas.drawText(deliveryChargesAmountText, deliveryChargesX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            val totalDiscount = summary.optString("total_discount", "0")
            if (totalDiscount.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                canvas.drawText(LanguageHelper.getString(context, "total_discount", "Total Discount"), 0f, currentY, textPaint)
                val totalDiscountAmount = summary.optString("total_discount", "0.00")
                val totalDiscountAmountText = CurrencyHelper.formatCurrency(context, totalDiscountAmount)
                val totalDiscountX = printerWidth - textPaint.measureText(totalDiscountAmountText)
                canvas.drawText(totalDiscountAmountText, totalDiscountX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            val extraCost = summary.optString("total_extra_cost", "0")
            if (extraCost.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                canvas.drawText(LanguageHelper.getString(context, "extra_cost", "Extra Cost"), 0f, currentY, textPaint)
                val extraCostAmount = summary.optString("total_extra_cost", "0.00")
                val extraCostAmountText = CurrencyHelper.formatCurrency(context, extraCostAmount)
                val extraCostX = printerWidth - textPaint.measureText(extraCostAmountText)
                canvas.drawText(extraCostAmountText, extraCostX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }

            currentY += 10
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 3

            
            val grandTotal = summary.optString("grand_total", "0.00")
            // A zero grand total is hidden. Any other value is drawn with a paint 2 px larger than
            // body text and always bold.
            if (grandTotal.toDoubleOrNull() != 0.0) {
                currentY += textPaint.textSize + 1
                val grandTotalText = LanguageHelper.getString(context, "grand_total", "Grand Total")
                val grandTotalAmountText = CurrencyHelper.formatCurrency(context, grandTotal)

                val largeBoldPaint = Paint().apply {
                    color = Color.BLACK
                    this.textSize = textPaint.textSize + 2f
                    typeface = getTypeface(context, forceBold = true)
                    isAntiAlias = true
                }
                
                // Check if text fits on single line
                val textWidth = largeBoldPaint.measureText(grandTotalText)
                val amountWidth = largeBoldPaint.measureText(grandTotalAmountText)
                
                // The label, the amount and a 20 px gap must fit on the paper; otherwise the
                // amount moves to its own right-aligned line. For example, 300 + 120 + 20 = 440 px
                // splits on 384-dot paper but fits on 550.
                if (textWidth + amountWidth + 20 > printerWidth) {
                    // Break into two lines
                    canvas.drawText(grandTotalText, 0f, currentY, largeBoldPaint)
                    // LINE_HEIGHT + 1 moves from one baseline to the next, 41 px below.
                    currentY += LINE_HEIGHT + 1
                    val amountX = printerWidth - amountWidth
                    canvas.drawText(grandTotalAmountText, amountX, currentY, largeBoldPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                } else {
                    // Fit on single line
                    canvas.drawText(grandTotalText, 0f, currentY, largeBoldPaint)
                    val amountX = printerWidth - amountWidth
                    canvas.drawText(grandTotalAmountText, amountX, currentY, largeBoldPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
            currentY += 10
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 2
        }
        
        // Crop bitmap to actual content height
        val finalHeight = (currentY + 150).toInt()
        val croppedBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (croppedBitmap != bitmap) bitmap.recycle()
        
        return croppedBitmap
    }
    
    /**
     * Uses the same connection flow as printOrder for a single copy. orderData supplies the
     * booking id, the logo and the send date; bookingData supplies the guest details. Errors are
     * logged under the key booking_id, taken from orderData's orderid.
     */
    fun printTableBooking(context: Context, orderData: JSONObject, bookingData: JSONObject) {
        Thread {
            var openSocket: BluetoothSocket? = null
            try {
                // Get selected printer address
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = sharedPref.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Get Bluetooth adapter
                val bluetoothAdapter = getBluetoothAdapter(context)
                
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val printerDevice: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    printerDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString(SPP_UUID)
                    )
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                openSocket = socket
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap of table booking
                val bitmap = createTableBookingBitmap(context, orderData, bookingData)
                val grayscaleBitmap = convertToGrayscale(bitmap)
                bitmap.recycle()
                
                // Print using bitmap
                try {
                    sendBitmapToPrinter(outputStream, grayscaleBitmap)
                } finally {
                    grayscaleBitmap.recycle()
                }
                
                outputStream.write(byteArrayOf(LF, LF, LF, LF))
                outputStream.write(byteArrayOf(GS, 0x56, 0x00))
                outputStream.flush()
                
                // Wait for print job to complete
                TimeUnit.MILLISECONDS.sleep(500)
                socket.close()
                
                // Show success toast
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "table_booking_printed", "Table booking printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printTableBooking",
                    e,
                    null,
                    mapOf("booking_id" to (orderData.optString("orderid", "")))
                )
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Release the printer on every path, so that later prints can connect
                runCatching { openSocket?.close() }
            }
        }.start()
    }
    
    /**
     * Reserves a fixed height of the logo, two header heights and 1520 px, then crops to the last
     * y plus 150. Everything is drawn in one centred column: heading, booking id, guest name,
     * email and phone, booking date and time, guest count, comment, confirmation status and the
     * send date. Dividers separate the groups.
     */
    private fun createTableBookingBitmap(context: Context, orderData: JSONObject, bookingData: JSONObject): Bitmap {
        // Get text size from settings
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        
        // Get printer width from settings
        val printerWidth = getPrinterWidth(context)
        
        // Calculate required height
        var totalHeight = 0
        
        // Printer logo height (if exists)
        val printerLogoUrl = orderData.optString("printer_logo", "")
        // The logo is loaded here so that its height, scaled to the printer width as drawn below, is reserved
        val logoBitmap = if (printerLogoUrl.isNotEmpty()) loadImageFromUrl(printerLogoUrl) else null
        var logoHeight = 0
        if (logoBitmap != null) {
            logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt() + 10
        }
        totalHeight += logoHeight
        totalHeight += headerTextSize.toInt() * 2 // Header + date
        
        totalHeight += 1320 + 200 // Total content height
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // White background
        canvas.drawColor(Color.WHITE)
        
        // Paint for header text
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for regular text
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for lines
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var currentY = PADDING.toFloat()
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                logoBitmap?.let {
                    val scale = printerWidth.toFloat() / it.width
                    val scaledHeight = (it.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(it, printerWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, currentY, null)
                    currentY += scaledHeight + 10
                    if (scaledLogo != it) scaledLogo.recycle()
                    it.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Draw "TABLE BOOKING" header
        currentY += headerTextSize + 1
        val tableBookingText = LanguageHelper.getString(context, "table_booking_heading", "Table booking").uppercase()
        val tableBookingTextWidth = headerPaint.measureText(tableBookingText)
        val tableBookingTextX = (printerWidth - tableBookingTextWidth) / 2
        canvas.drawText(tableBookingText, tableBookingTextX, currentY, headerPaint)
        currentY += headerTextSize + 1
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 3
        
        // Draw Booking ID
        val bookingId = orderData.optString("orderid", "")
        if (bookingId.isNotEmpty()) {
            // Leaves 3 px above the booking id row in addition to the usual row pitch.
            currentY += 3 + textPaint.textSize + 1
            val bookingIdText = LanguageHelper.getString(context, "booking_id", "Booking ID") + ": $bookingId"
            val bookingIdTextWidth = textPaint.measureText(bookingIdText)
            val bookingIdTextX = (printerWidth - bookingIdTextWidth) / 2
            canvas.drawText(bookingIdText, bookingIdTextX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        currentY += 5
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 3
        
        // Draw Guest Name
        val guestName = bookingData.optString("guest_book_name", "")
        if (guestName.isNotEmpty()) {
            val guestNameLines = breakTextIntoLines(guestName, textPaint, printerWidth)
            for (line in guestNameLines) {
                currentY += textPaint.textSize
                val lineWidth = textPaint.measureText(line)
                val lineX = (printerWidth - lineWidth) / 2
                canvas.drawText(line, lineX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw Email
        val guestEmail = bookingData.optString("guest_email_id", "")
        if (guestEmail.isNotEmpty()) {
            currentY += textPaint.textSize + 3
            // Paint(textPaint) copies the colour, typeface and anti-aliasing; the email is then
            // drawn 5 px smaller.
            val emailPaint = Paint(textPaint).apply {
                this.textSize = textPaint.textSize - 5f
            }
            val emailLines = breakTextIntoLines(guestEmail, emailPaint, printerWidth)
            for (line in emailLines) {
                currentY += emailPaint.textSize
                val lineWidth = emailPaint.measureText(line)
                val lineX = (printerWidth - lineWidth) / 2
                canvas.drawText(line, lineX, currentY, emailPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw Phone Number
        val guestContact = bookingData.optString("guest_contact_no", "")
        if (guestContact.isNotEmpty()) {
            currentY += textPaint.textSize + 1 + 3
            val phoneWidth = textPaint.measureText(guestContact)
            val phoneX = (printerWidth - phoneWidth) / 2
            canvas.drawText(guestContact, phoneX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        currentY += 5
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 3
        
        // Draw Booking Date and Time
        currentY += textPaint.textSize + 1 + 3
        val bookingDate = bookingData.optString("guest_booking_date", "")
        val bookingTime = bookingData.optString("guest_booking_time", "")
        // The "Booking Date and Time" label appears when either the date or the time is present.
        if (bookingDate.isNotEmpty() || bookingTime.isNotEmpty()) {
            currentY += textPaint.textSize + 3
            val dateTimeLabel = LanguageHelper.getString(context, "booking_date_and_time", "Booking Date and Time")
            val dateTimeLabelWidth = textPaint.measureText(dateTimeLabel)
            val dateTimeLabelX = (printerWidth - dateTimeLabelWidth) / 2
            canvas.drawText(dateTimeLabel, dateTimeLabelX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
            
            var dateTimeText = ""
            if (bookingDate.isNotEmpty()) {
                val formattedDate = formatDate(bookingDate, "yyyy-MM-dd", "dd-MM-yyyy")
                dateTimeText += formattedDate
            }
            if (bookingTime.isNotEmpty()) {
                // Keeps only the first five characters, which turns "HH:mm:ss" into "HH:mm".
                // Shorter values are printed as they are.
                val timeStr = if (bookingTime.length >= 5) bookingTime.substring(0, 5) else bookingTime
                // Date and time are joined with " | ". When only one of them is present, that one
                // is printed alone.
                if (dateTimeText.isNotEmpty()) {
                    dateTimeText += " | $timeStr"
                } else {
                    dateTimeText = timeStr
                }
            }
            if (dateTimeText.isNotEmpty()) {
                currentY += textPaint.textSize // Next line for date and time
                val dateTimeWidth = textPaint.measureText(dateTimeText)
                val dateTimeX = (printerWidth - dateTimeWidth) / 2
                canvas.drawText(dateTimeText, dateTimeX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw Guest Count
        val guestCount = bookingData.optInt("guest_count", 0)
        // A guest count of zero, or a missing count, is left out.
        if (guestCount > 0) {
            currentY += textPaint.textSize + 3
            val guestCountText = LanguageHelper.getString(context, "guests", "Guests") + ": $guestCount"
            val guestCountWidth = textPaint.measureText(guestCountText)
            val guestCountX = (printerWidth - guestCountWidth) / 2
            canvas.drawText(guestCountText, guestCountX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        currentY += 5
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 3
        
        // Draw Comment
        val comment = bookingData.optString("comment", "")
        if (comment.isNotEmpty()) {
            currentY += textPaint.textSize + 1 + 3
            canvas.drawText("Comment:", (printerWidth - textPaint.measureText("Comment:")) / 2, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
            
            // The comment wraps at the full width, and each line is centred on its own.
            val commentLines = breakTextIntoLines(comment, textPaint, printerWidth)
            for (line in commentLines) {
                currentY += textPaint.textSize
                val lineWidth = textPaint.measureText(line)
                val lineX = (printerWidth - lineWidth) / 2
                canvas.drawText(line, lineX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Draw Status
        val isConfirmed = bookingData.optInt("isconfirmed", -1)
        // -1 marks a missing isconfirmed. The value 1 prints the confirmed text, and every other
        // value prints not confirmed.
        if (isConfirmed != -1) {
            currentY += textPaint.textSize + 1 + 3
            val confirmedText = LanguageHelper.getString(context, "confirmed", "Confirmed")
            val notConfirmedText = LanguageHelper.getString(context, "not_confirmed", "Not Confirmed")
            val statusLabel = LanguageHelper.getString(context, "status", "Status")
            val statusText = if (isConfirmed == 1) "$statusLabel: $confirmedText" else "$statusLabel: $notConfirmedText"
            val statusWidth = textPaint.measureText(statusText)
            val statusX = (printerWidth - statusWidth) / 2
            canvas.drawText(statusText, statusX, currentY, textPaint)
            currentY += LINE_HEIGHT - textSize + 1
        }
        currentY += 10
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 3
        
        // Draw Booking Send Date (from order_data)
        currentY += textPaint.textSize + 3
        val bookingSendDateLabel = LanguageHelper.getString(context, "booking_send_date", "Booking Send Date")
        val bookingSendDateLabelWidth = textPaint.measureText(bookingSendDateLabel)
        val bookingSendDateLabelX = (printerWidth - bookingSendDateLabelWidth) / 2
        canvas.drawText(bookingSendDateLabel, bookingSendDateLabelX, currentY, textPaint)
        currentY += LINE_HEIGHT + 1 + 2
        
        // Get booking send date from order_data (orderdate)
        val bookingSendDate = orderData.optString("orderdate", "")
        // The send date comes from orderdate. If that is empty, order_date is used instead, with a
        // date-only pattern.
        if (bookingSendDate.isNotEmpty()) {
            currentY += textPaint.textSize
            try {
                // formatDate handles its own parse failures and returns the input unchanged. A
                // full timestamp prints as its date only; anything else prints raw.
                val formattedDate = formatDate(bookingSendDate, "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy")
                val formattedDateWidth = textPaint.measureText(formattedDate)
                val formattedDateX = (printerWidth - formattedDateWidth) / 2
                canvas.drawText(formattedDate, formattedDateX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            } catch (e: Exception) {
                // Fallback if date parsing fails
                val formattedDate = formatDate(bookingSendDate, "yyyy-MM-dd", "dd-MM-yyyy")
                val formattedDateWidth = textPaint.measureText(formattedDate)
                val formattedDateX = (printerWidth - formattedDateWidth) / 2
                canvas.drawText(formattedDate, formattedDateX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        } else {
            val orderDate = orderData.optString("order_date", "")
            if (orderDate.isNotEmpty()) {
                currentY += textPaint.textSize
                val formattedDate = formatDate(orderDate, "yyyy-MM-dd", "dd-MM-yyyy")
                val formattedDateWidth = textPaint.measureText(formattedDate)
                val formattedDateX = (printerWidth - formattedDateWidth) / 2
                canvas.drawText(formattedDate, formattedDateX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
        }
        
        // Crop bitmap to actual content height
        val finalHeight = (currentY + 150).toInt()
        val croppedBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (croppedBitmap != bitmap) bitmap.recycle()
        
        return croppedBitmap
    }
    
    /**
     * Uses the same connection flow for the fixed test page built by createTestMessageBitmap.
     * Errors are logged without extra context fields.
     */
    fun printTestMessage(context: Context) {
        Thread {
            var openSocket: BluetoothSocket? = null
            try {
                // Get selected printer address
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = sharedPref.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Get Bluetooth adapter
                val bluetoothAdapter = getBluetoothAdapter(context)
                
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val printerDevice: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    printerDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString(SPP_UUID)
                    )
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                openSocket = socket
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap of test message
                val bitmap = createTestMessageBitmap(context)
                val grayscaleBitmap = convertToGrayscale(bitmap)
                bitmap.recycle()
                
                // Print using bitmap
                try {
                    sendBitmapToPrinter(outputStream, grayscaleBitmap)
                } finally {
                    grayscaleBitmap.recycle()
                }
                
                outputStream.write(byteArrayOf(LF, LF, LF, LF))
                outputStream.write(byteArrayOf(GS, 0x56, 0x00))
                outputStream.flush()
                
                // Wait for print job to complete
                TimeUnit.MILLISECONDS.sleep(500)
                socket.close()
                
                // Show success toast
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "test_message_printed", "Test message printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printTestMessage",
                    e
                )
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Release the printer on every path, so that later prints can connect
                runCatching { openSocket?.close() }
            }
        }.start()
    }
    
    /**
     * A fixed layout that needs no JSON input: one enlarged bold header, one row for each
     * messageLines entry and a closing divider. The header is drawn 10 px larger and the body 5 px
     * larger than the configured sizes. The height reserves two header rows, twelve body rows and
     * 70 px, and the result is cropped to the last y plus 105.
     */
    private fun createTestMessageBitmap(context: Context): Bitmap {
        // Get text size from settings
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        
        // Get printer width from settings
        val printerWidth = getPrinterWidth(context)
        
        // Calculate required height
        var totalHeight = 0
        
        // Two header rows at the enlarged header size; the header itself uses one of them.
        totalHeight += (headerTextSize + 10).toInt() * 2
        totalHeight += ((textSize + 5).toInt() + 1) * 12 // Space for the message lines
        
        totalHeight += 20 + 50 // Content + footer
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // White background
        canvas.drawColor(Color.WHITE)
        
        // Paint for header text
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize + 10f
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for regular text
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize + 5f
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for lines
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        // Starts at 0 because this page has no logo.
        var currentY = 0f
        
        // Draw header
        currentY += headerTextSize + 10
        val headerText = "welcome to Acme Support"
        val headerTextWidth = headerPaint.measureText(headerText)
        val headerTextX = (printerWidth - headerTextWidth) / 2
        canvas.drawText(headerText, headerTextX, currentY, headerPaint)
        // Moves past the header's baseline, one more header height and 2 px.
        currentY += headerTextSize + 10 + 2
        
        // Draw dummy message lines
        val messageLines = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        
        // Each entry takes one centred row of LINE_HEIGHT + 1. The second step subtracts the
        // enlarged size, so the pitch stays 41 px even with the larger paint.
        for (line in messageLines) {
            currentY += textSize + 5
            val lineWidth = textPaint.measureText(line)
            val lineX = (printerWidth - lineWidth) / 2
            canvas.drawText(line, lineX, currentY, textPaint)
            currentY += LINE_HEIGHT - (textSize + 5) + 1
        }
        
        currentY += 10
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        
        currentY += 2
        
        // Crop bitmap to actual content height
        val finalHeight = (currentY + 20 + 85).toInt()
        val croppedBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (croppedBitmap != bitmap) bitmap.recycle()
        
        return croppedBitmap
    }
    
    /**
     * Uses the same connection flow as printOrder for one copy of the invoice. Failures are logged
     * with the invoice data's orderid under the key invoice_id.
     */
    fun printInvoice(context: Context, invoiceData: JSONObject) {
        Thread {
            var openSocket: BluetoothSocket? = null
            try {
                // Get selected printer address
                val sharedPref = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
                val printerAddress = sharedPref.getString("selected_printer_address", "")
                
                if (printerAddress.isNullOrEmpty()) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "no_printer_selected", "No printer selected"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                // Get Bluetooth adapter
                val bluetoothAdapter = getBluetoothAdapter(context)
                
                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, LanguageHelper.getString(context, "bluetooth_not_enabled", "Bluetooth is not enabled"), Toast.LENGTH_SHORT).show()
                    }
                    return@Thread
                }
                
                val printerDevice: BluetoothDevice = try {
                    bluetoothAdapter.getRemoteDevice(printerAddress)
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error accessing Bluetooth device: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                val socket: BluetoothSocket = try {
                    printerDevice.createRfcommSocketToServiceRecord(
                        UUID.fromString(SPP_UUID)
                    )
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                } catch (e: Exception) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Error creating Bluetooth socket: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                openSocket = socket
                
                try {
                    socket.connect()
                } catch (e: SecurityException) {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Toast.makeText(context, "Bluetooth permission denied. Please grant Bluetooth permissions in settings.", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                val outputStream: OutputStream = socket.outputStream
                
                // Create bitmap of invoice
                val bitmap = createInvoiceBitmap(context, invoiceData)
                val grayscaleBitmap = convertToGrayscale(bitmap)
                bitmap.recycle()
                
                // Print using bitmap
                try {
                    sendBitmapToPrinter(outputStream, grayscaleBitmap)
                } finally {
                    grayscaleBitmap.recycle()
                }
                
                outputStream.write(byteArrayOf(LF, LF, LF, LF))
                outputStream.write(byteArrayOf(GS, 0x56, 0x00))
                outputStream.flush()
                
                // Wait for print job to complete
                TimeUnit.MILLISECONDS.sleep(500)
                socket.close()
                
                // Show success toast
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, LanguageHelper.getString(context, "invoice_printed_successfully", "Invoice printed successfully"), Toast.LENGTH_SHORT).show()
                }
                
            } catch (e: Exception) {
                e.printStackTrace()
                PrinterLogHelper.logError(
                    context,
                    "PrinterHelper",
                    "printInvoice",
                    e,
                    null,
                    mapOf("invoice_id" to (invoiceData.optString("orderid", "")))
                )
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    Toast.makeText(context, "Print error: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // Release the printer on every path, so that later prints can connect
                runCatching { openSocket?.close() }
            }
        }.start()
    }
    
    /**
     * Estimates the height from which optional sections are present: the free text, the bank
     * account, two payment links with optional QR codes, and the contact details. Each section
     * gets a fixed number of rows whatever its length. After drawing, the bitmap is cropped to the
     * last y plus 225.
     */
    private fun createInvoiceBitmap(context: Context, invoiceData: JSONObject): Bitmap {
        // Get text size from settings
        val textSize = getTextSize(context)
        val headerTextSize = getHeaderTextSize(context)
        val qrCodeEnabled = isQRCodeEnabled(context)
        
        // Get printer width from settings
        val printerWidth = getPrinterWidth(context)
        
        // Calculate required height
        var totalHeight = 0
        
        // Printer logo height (if exists)
        val printerLogoUrl = invoiceData.optString("printer_logo", invoiceData.optString("company_logo", ""))
        // The logo is loaded here so that its height, scaled to the printer width as drawn below, is reserved
        val logoBitmap = if (printerLogoUrl.isNotEmpty()) loadImageFromUrl(printerLogoUrl) else null
        // The logo URL comes from printer_logo, or company_logo when printer_logo is missing, and
        // is scaled as in the other builders.
        var logoHeight = 0
        if (logoBitmap != null) {
            logoHeight = (logoBitmap.height * (printerWidth.toFloat() / logoBitmap.width)).toInt() + 10
        }
        totalHeight += logoHeight
        totalHeight += LINE_HEIGHT // Invoice label line
        
        // Invoice ID header (2x size)
        totalHeight += headerTextSize.toInt()
        // Room for the amount line in the 1.5× header paint, plus 2 px.
        totalHeight += (headerTextSize * 1.5f).toInt() + 2 // Header text
        totalHeight += 41 // Divider line
        
        // Text
        val text = invoiceData.optString("text", "")
        if (text.isNotEmpty()) {
            totalHeight += (LINE_HEIGHT + 1) * 10
            totalHeight += 41
        }
        
        // Bank Account
        val bankAccount = invoiceData.optString("bank_account", "")
        if (bankAccount.isNotEmpty()) {
            totalHeight += (LINE_HEIGHT + 1) * 5
        }
        
        // Payment URL 1
        val paymentUrl1 = invoiceData.optString("payment_url_1", "")
        if (paymentUrl1.isNotEmpty()) {
            totalHeight += 41
            totalHeight += (LINE_HEIGHT + 1) * 2
            if (qrCodeEnabled) {
                // A 300 px QR code plus 30 px of spacing, counted only when QR codes are enabled.
                totalHeight += 300 + 30
            }
        }
        
        // Payment URL 2
        val paymentUrl2 = invoiceData.optString("payment_url_2", "")
        if (paymentUrl2.isNotEmpty()) {
            totalHeight += 41
            totalHeight += (LINE_HEIGHT + 1) * 2
            if (qrCodeEnabled) {
                totalHeight += 300 + 30
            }
        }
        
        // Contact Details
        val contact = invoiceData.optString("contact", "")
        if (contact.isNotEmpty()) {
            totalHeight += 41
            totalHeight += (LINE_HEIGHT + 1) * 20
        }
        
        // Footer space
        totalHeight += 300
        
        // Create bitmap
        val bitmap = Bitmap.createBitmap(printerWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // White background
        canvas.drawColor(Color.WHITE)
        
        // Paint for header text
        val headerPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = headerTextSize
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for large header text
        val largeHeaderPaint = Paint().apply {
            color = Color.BLACK
            // The amount uses 1.5 times the header size, for example 54f with the medium 36f.
            this.textSize = headerTextSize * 1.5f
            typeface = getTypeface(context, forceBold = true)
            isAntiAlias = true
        }
        
        // Paint for regular text
        val textPaint = Paint().apply {
            color = Color.BLACK
            this.textSize = textSize
            typeface = getTypeface(context)
            isAntiAlias = true
        }
        
        // Paint for lines
        val linePaint = Paint().apply {
            color = Color.BLACK
            strokeWidth = 2f
        }
        
        var currentY = PADDING.toFloat()
        
        // Draw printer logo if exists
        if (printerLogoUrl.isNotEmpty()) {
            try {
                logoBitmap?.let {
                    val scale = printerWidth.toFloat() / it.width
                    val scaledHeight = (it.height * scale).toInt()
                    val scaledLogo = Bitmap.createScaledBitmap(it, printerWidth, scaledHeight, true)
                    canvas.drawBitmap(scaledLogo, 0f, currentY, null)
                    currentY += scaledHeight + 10
                    if (scaledLogo != it) scaledLogo.recycle()
                    it.recycle()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Draw invoice label
        currentY += textSize
        val invText = ""
        val invTextWidth = textPaint.measureText(invText)
        val invTextX = (printerWidth - invTextWidth) / 2
        canvas.drawText(invText, invTextX, currentY, textPaint)
        currentY += 50
        
        // Draw Invoice number
        val invoiceNumber = invoiceData.optString("invoice_no", invoiceData.optString("orderid", ""))
        // invoice_no falls back to orderid. With neither present, the number block is skipped
        // entirely.
        if (invoiceNumber.isNotEmpty()) {
            // The label and number wrap with the header paint. One extra header height is added
            // above the block, and each wrapped line then takes two header heights plus 1 px.
            val lines = breakTextIntoLines(LanguageHelper.getString(context, "invoice_number", "Invoice Number") + " #${invoiceNumber}", headerPaint, printerWidth)
            currentY += headerTextSize
            for (line in lines) {
                currentY += headerTextSize
                val textWidth = headerPaint.measureText(line)
                val textX = (printerWidth - textWidth) / 2
                canvas.drawText(line, textX, currentY, headerPaint)
                currentY += headerTextSize + 1
            }
        }

        val amount = invoiceData.optString("amount", "")
        if (amount.isNotEmpty()) {
            // The amount is drawn centred, below the invoice number, in the large header paint.
            currentY += largeHeaderPaint.textSize
            val amountText = CurrencyHelper.formatCurrency(context, amount)
            val amountWidth = largeHeaderPaint.measureText(amountText)
            val amountX = (printerWidth - amountWidth) / 2
            canvas.drawText(amountText, amountX, currentY, largeHeaderPaint)
            currentY += largeHeaderPaint.textSize + 1
        }
        
        canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
        currentY += 41
        
        // Draw Text
        if (text.isNotEmpty()) {
            // Comma-separated text becomes separate centred lines. Each trimmed, non-empty piece
            // is wrapped on its own, so "A, B,,C" prints A, B and C on three rows.
            val lines = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (line in lines) {
                val lineWraps = breakTextIntoLines(line, textPaint, printerWidth)
                for (lineWrap in lineWraps) {
                    currentY += textSize
                    val lineWidth = textPaint.measureText(lineWrap)
                    val lineX = (printerWidth - lineWidth) / 2
                    canvas.drawText(lineWrap, lineX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
            currentY += 1
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 41
        }
        
        // Draw Bank Account
        if (bankAccount.isNotEmpty()) {
            // The bank account uses the same comma splitting and is not followed by a divider of
            // its own.
            val lines = bankAccount.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (line in lines) {
                val lineWraps = breakTextIntoLines(line, textPaint, printerWidth)
                for (lineWrap in lineWraps) {
                    currentY += textSize
                    val lineWidth = textPaint.measureText(lineWrap)
                    val lineX = (printerWidth - lineWidth) / 2
                    canvas.drawText(lineWrap, lineX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
        }
        
        // Draw Payment URL 1
        if (paymentUrl1.isNotEmpty()) {
            currentY += 1
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 41

            currentY += textSize
            val payPalText = LanguageHelper.getString(context, "pay_by_paypal", "Pay by PayPal")
            val payPalTextWidth = textPaint.measureText(payPalText)
            val payPalTextX = (printerWidth - payPalTextWidth) / 2
            canvas.drawText(payPalText, payPalTextX, currentY, textPaint)
            // After the label's baseline this advances a full 41 px, not the usual row remainder,
            // before the URL lines start.
            currentY += 41
            
            // A URL usually has no spaces, so when it is too wide breakTextIntoLines hands it to
            // breakLongWord, which splits it by characters at the paper width.
            val lines = breakTextIntoLines(paymentUrl1, textPaint, printerWidth)
            for (line in lines) {
                currentY += textSize
                val lineWidth = textPaint.measureText(line)
                val lineX = (printerWidth - lineWidth) / 2
                canvas.drawText(line, lineX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
            
            // Draw QR code only if enabled
            if (qrCodeEnabled) {
                currentY += 20
                try {
                    // The QR code encodes the same URL that is printed above it.
                    val qrBitmap = generateQRCode(paymentUrl1, 300)
                    qrBitmap?.let {
                        val qrX = (printerWidth - it.width) / 2f
                        canvas.drawBitmap(it, qrX, currentY, null)
                        currentY += it.height + 10
                        it.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Draw Payment URL 2
        if (paymentUrl2.isNotEmpty()) {
            currentY += 1
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 41

            // The second payment link has the same layout as the first, under the localized
            // other_online_payment label.
            currentY += textSize
            val otherPayText = LanguageHelper.getString(context, "other_online_payment", "Other Online Payment")
            val otherPayTextWidth = textPaint.measureText(otherPayText)
            val otherPayTextX = (printerWidth - otherPayTextWidth) / 2
            canvas.drawText(otherPayText, otherPayTextX, currentY, textPaint)
            currentY += 41
            
            val lines = breakTextIntoLines(paymentUrl2, textPaint, printerWidth)
            for (line in lines) {
                currentY += textSize
                val lineWidth = textPaint.measureText(line)
                val lineX = (printerWidth - lineWidth) / 2
                canvas.drawText(line, lineX, currentY, textPaint)
                currentY += LINE_HEIGHT - textSize + 1
            }
            
            // Draw QR code only if enabled
            if (qrCodeEnabled) {
                currentY += 20
                try {
                    val qrBitmap = generateQRCode(paymentUrl2, 300)
                    qrBitmap?.let {
                        val qrX = (printerWidth - it.width) / 2f
                        canvas.drawBitmap(it, qrX, currentY, null)
                        currentY += it.height + 10
                        it.recycle()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        // Draw Contact Details
        if (contact.isNotEmpty()) {
            currentY += 1
            canvas.drawLine(0f, currentY, printerWidth.toFloat(), currentY, linePaint)
            currentY += 41
            
            currentY += textSize
            val contactNowText = LanguageHelper.getString(context, "contact_now", "Contact Now")
            val contactNowTextWidth = textPaint.measureText(contactNowText)
            val contactNowTextX = (printerWidth - contactNowTextWidth) / 2
            canvas.drawText(contactNowText, contactNowTextX, currentY, textPaint)
            currentY += 41
            
            // Contact details use the same comma splitting as the free text, each piece centred
            // and wrapped on its own.
            val lines = contact.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            for (line in lines) {
                val lineWraps = breakTextIntoLines(line, textPaint, printerWidth)
                for (lineWrap in lineWraps) {
                    currentY += textSize
                    val lineWidth = textPaint.measureText(lineWrap)
                    val lineX = (printerWidth - lineWidth) / 2
                    canvas.drawText(lineWrap, lineX, currentY, textPaint)
                    currentY += LINE_HEIGHT - textSize + 1
                }
            }
        }
        
        // Crop bitmap to actual content height
        val finalHeight = (currentY + 225).toInt()
        val croppedBitmap = if (finalHeight < bitmap.height) {
            Bitmap.createBitmap(bitmap, 0, 0, printerWidth, finalHeight)
        } else {
            bitmap
        }
        if (croppedBitmap != bitmap) bitmap.recycle()
        
        return croppedBitmap
    }
}
