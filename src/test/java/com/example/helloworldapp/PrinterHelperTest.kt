/*
 * Robolectric tests drive PrinterHelper's print jobs against a shadowed Bluetooth socket and check
 * the bytes that reach it. Each test sets the shared preferences the jobs read and runs a job
 * inside print(), which drains the socket's sink on a second thread until the job closes the
 * socket. copies() then splits the stream into frames of ESC @, GS v 0 raster blocks, and feed and
 * cut. Raster widths, row counts and dark-dot totals measure what the receipt shows, and
 * awaitToast() takes each job's result toast off the main looper. Tests that run several jobs must
 * await one toast per job so the toast count stays in step.
 */
package com.example.helloworldapp

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import kotlin.concurrent.thread
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterHelperTest {
    /**
     * Robolectric's application context; its preferences and Bluetooth service are what every job
     * here is given.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Holds the settings the jobs read: selected_printer_address, no_of_print, printer_size and
     * qr_code_enabled; tests set them before printing.
     */
    private val settings = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE)
    /**
     * Shadowed adapter; enabling or disabling it decides whether a job gets past the Bluetooth
     * check.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val address = "00:11:22:33:44:55"
    /**
     * Number of toasts awaitToast has already returned in this test, so each call waits for a
     * newer one; every job's toast must be awaited once or later calls fall out of step.
     */
    private var toastsSeen = 0

    /**
     * Order fixture with a plain item, an item with an add-on and topping, a coupon, taxes and a
     * delivery charge; its orderid 1001 is what the failure test looks for in the log.
     */
    private val order = """{"orderid":"1001","customername":"Jane Doe","customercellphone":"0151 2345678",
        "deliveryarea":"Main Street 1","deliverycity":"Berlin","deliveryzip":"10115","deliverytype":"DELIVERY",
        "payment_type":"PAYPAL","deliverytime":"12:45","deliverydate":"2026-12-16","orderdate":"2026-12-16 12:30:00",
        "instructions":"Ring twice","cart":[{"quantity":1,"menuname":"Lunch Menu","total_price":"9.50"},
        {"quantity":2,"menucode":"12","menuname":"Pizza Margherita","total_price":"17.00","addons":[{"combo_name":"Salad",
        "topping":[{"toppingname":"Extra cheese","toppingprice":"1.50"}]}]}],"ordersubtotal":"26.50",
        "tax_value1":"0.62","tax_value2":"2.83","coupon_code":"WINTER","coupon_amt":"2.00","delivery_charged":"2.50",
        "ordertotalprice":"27.00","qr_code_url":"https://example.com/o/1001"}"""

    private val report = """{"start_date":"2026-12-01","end_date":"2026-12-15",
        "delivery_type":{"delivery":{"count":3,"amount":"45.00"},"pickup":{"count":2,"amount":"20.00"}},
        "payment_methods":{"cod":{"count":4,"amount":"50.00"},"paypal":{"count":1,"amount":"15.00"}},
        "summary":{"total_orders":"5","total_amount":"65.00","total_tax_7":"1.20","total_tax_19":"3.40","grand_total":"65.00"}}"""

    private val invoice = """{"invoice_no":"INV-5","amount":"120.00","text":"Catering, 20 guests",
        "bank_account":"IBAN DE00 1234","payment_url_1":"https://pay.example.com/inv5","contact":"info@example.com"}"""

    // One raster block (GS v 0) as the printer reads it
    private class Raster(val bytesPerRow: Int, val rows: Int, val darkPixels: Int)

    /**
     * Runs before every test so jobs find a printer address and Bluetooth on;
     * jobsStopWithoutPrinterOrBluetooth calls it again to restore the address.
     */
    @Before
    fun selectPrinter() {
        settings.edit().putString("selected_printer_address", address).apply()
        shadowOf(adapter).setEnabled(true)
    }

    /**
     * The tests rely on the shadow handing out the same socket for a device until
     * ShadowBluetoothDevice.reset(), so a socket configured here is the one the job opens; the
     * UUID plays no part.
     */
    private fun printerSocket(): BluetoothSocket =
        adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())

    // Runs the main looper until the job's next toast shows
    private fun awaitToast(): String? {
        // Up to 200 rounds of 50 ms, about ten seconds, for a toast posted from a background
        // thread; returning null then makes the caller's assertEquals fail.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toastsSeen) {
                toastsSeen++
                return ShadowToast.getTextOfLatestToast()
            }
            Thread.sleep(50)
        }
        return null
    }

    // Starts a job and reads what it sends to the printer until it closes the socket
    private fun print(job: () -> Unit): ByteArray {
        ShadowBluetoothDevice.reset() // a new socket for each job
        // Reads back whatever the job writes to the socket's output stream.
        val sink = shadowOf(printerSocket()).outputStreamSink
        val received = ByteArrayOutputStream()
        // Draining on its own thread lets the job write while the test reads; copyTo ends at end
        // of stream, or with IOException once the socket is closed.
        val drain = thread {
            try {
                sink.copyTo(received)
            } catch (e: IOException) {
                // the job closed the socket
            }
        }
        job()
        // Waits at most 30 seconds; if the job never closes the socket, only the bytes read so far
        // are returned.
        drain.join(30_000)
        return received.toByteArray()
    }

    // Splits the stream into copies: ESC @, raster blocks whose sizes match their data, then feed and cut
    private fun copies(stream: ByteArray): List<List<Raster>> {
        // Byte at i as 0..255, since Kotlin bytes are signed and 0xFF would read as -1.
        fun at(i: Int) = stream[i].toInt() and 0xFF
        val copies = mutableListOf<List<Raster>>()
        var i = 0
        while (i < stream.size) {
            // Every copy must open with ESC @, the printer reset, or the test fails here.
            assertArrayEquals(byteArrayOf(0x1B, 0x40), stream.copyOfRange(i, i + 2))
            i += 2
            val blocks = mutableListOf<Raster>()
            // GS v marks a raster block; any other byte ends this copy's image part.
            while (at(i) == 0x1D && at(i + 1) == 0x76) {
                // Only the '0' form of GS v, in mode 0, is accepted.
                assertEquals(0x30, at(i + 2))
                assertEquals(0, at(i + 3))
                // Width and height are two-byte little-endian values: bytes 0x30 0x00 give 48
                // bytes a row, which is 384 dots.
                val bytesPerRow = at(i + 4) + (at(i + 5) shl 8)
                val rows = at(i + 6) + (at(i + 7) shl 8)
                // copyOfRange throws when fewer than bytesPerRow * rows bytes remain, so a header
                // that overstates its data fails the test.
                val data = stream.copyOfRange(i + 8, i + 8 + bytesPerRow * rows)
                // Each set bit is one dark dot, so the bit count measures how much was printed.
                blocks += Raster(bytesPerRow, rows, data.sumOf { Integer.bitCount(it.toInt() and 0xFF) })
                i += 8 + data.size
            }
            // Four line feeds, then GS V 0 for a full cut, close the copy; the loop then expects
            // the next ESC @ or the end of the stream.
            assertArrayEquals(byteArrayOf(0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x00), stream.copyOfRange(i, i + 7))
            i += 7
            copies += blocks
        }
        return copies
    }

    // One copy of 384 dots a row with printed content, and the job's success toast
    private fun assertPrinted(stream: ByteArray, toast: String) {
        val copy = copies(stream).single()
        // 48 bytes a row is 384 dots, the width used when printer_size is not set.
        assertTrue(copy.all { it.bytesPerRow == 48 })
        // More than 1000 dark dots rules out a blank or nearly empty image.
        assertTrue(copy.sumOf { it.darkPixels } > 1000)
        assertEquals(toast, awaitToast())
    }

    @Test
    fun printOrderPrintsTheReceipt() {
        val stream = print { PrinterHelper.printOrder(context, JSONObject(order)) }
        assertPrinted(stream, "Order printed successfully")
    }

    @Test
    fun printSalesReportPrintsTheReport() {
        val stream = print { PrinterHelper.printSalesReport(context, JSONObject(report)) }
        assertPrinted(stream, "Sales report printed successfully")
    }

    @Test
    fun printTableBookingPrintsTheBooking() {
        val booking = JSONObject("""{"guest_book_name":"John Smith","guest_email_id":"john@example.com",
            "guest_contact_no":"0170 1234567","guest_booking_date":"2026-12-24","guest_booking_time":"19:30:00",
            "guest_count":4,"comment":"Window seat","isconfirmed":1}""")
        // The booking job takes its order id and date from this object and the guest details from
        // the booking.
        val orderData = JSONObject("""{"orderid":"B-77","orderdate":"2026-12-10 09:15:00"}""")
        val stream = print { PrinterHelper.printTableBooking(context, orderData, booking) }
        assertPrinted(stream, "Table booking printed successfully")
    }

    @Test
    fun printTestMessagePrintsTheTestPage() {
        val stream = print { PrinterHelper.printTestMessage(context) }
        assertPrinted(stream, "Test message printed successfully")
    }

    @Test
    fun printInvoicePrintsTheInvoice() {
        val stream = print { PrinterHelper.printInvoice(context, JSONObject(invoice)) }
        assertPrinted(stream, "Invoice printed successfully")
    }

    @Test
    fun jobsStopWithoutPrinterOrBluetooth() {
        // Taken before either job runs, so the last check sees anything either of them might have
        // written.
        val sink = shadowOf(printerSocket()).outputStreamSink
        settings.edit().remove("selected_printer_address").apply()
        PrinterHelper.printTestMessage(context)
        assertEquals("No printer selected", awaitToast())

        // Restores the address, so only the disabled adapter is left to stop the second job.
        selectPrinter()
        shadowOf(adapter).setEnabled(false)
        PrinterHelper.printOrder(context, JSONObject(order))
        assertEquals("Bluetooth is not enabled", awaitToast())
        // No bytes waiting shows that neither stopped job wrote to the printer.
        assertEquals(0, sink.available())
    }

    @Test
    fun orderCopiesFollowNoOfPrintUnlessSingleCopy() {
        // With no_of_print at 2, two complete copies are expected, each with its own reset, raster
        // blocks and cut.
        settings.edit().putInt("no_of_print", 2).apply()
        assertEquals(2, copies(print { PrinterHelper.printOrder(context, JSONObject(order)) }).size)
        // Consumes the first job's toast so toastsSeen stays in step.
        awaitToast()
        assertEquals(1, copies(print { PrinterHelper.printOrder(context, JSONObject(order), singleCopy = true) }).size)
    }

    @Test
    fun orderReceiptShowsTheTimeTheOrderWasPlaced() {
        val atNoon = print { PrinterHelper.printOrder(context, JSONObject(order)) }
        awaitToast()
        // Only the order date changes, so any difference in the printed bytes comes from the time
        // the order was placed.
        val evening = JSONObject(order).put("orderdate", "2026-12-16 18:45:00")
        assertFalse(atNoon.contentEquals(print { PrinterHelper.printOrder(context, evening) }))
    }

    @Test
    fun printerSizeSetsTheRowWidth() {
        // 80mm gives 69 bytes a row, or 552 dots, instead of the default 48.
        settings.edit().putString("printer_size", "80mm").apply()
        val copy = copies(print { PrinterHelper.printTestMessage(context) }).single()
        assertTrue(copy.all { it.bytesPerRow == 69 })
    }

    @Test
    fun qrCodeEnabledAddsTheQrCodeToAnInvoice() {
        fun rows() = copies(print { PrinterHelper.printInvoice(context, JSONObject(invoice)) }).single().sumOf { it.rows }
        val without = rows()
        awaitToast()
        settings.edit().putBoolean("qr_code_enabled", true).apply()
        // Turning the QR code on must add at least 300 raster rows to the same invoice.
        assertTrue(rows() >= without + 300)
    }

    @Test
    fun failuresAreLoggedAndToasted() {
        val socket = printerSocket()
        socket.close() // the shadow throws the connect exception from a closed socket
        shadowOf(socket).setConnectException(IOException("refused"))
        PrinterHelper.printOrder(context, JSONObject(order))
        // Order failures toast "Print error:" with the exception message, while the sales report
        // below uses "Print failed:".
        assertEquals("Print error: refused", awaitToast())
        // Exactly one entry under the PrinterHelper tag; the checks fit the layout logError
        // builds, with the method name, the order id in the text and the exception attached.
        val logged = ShadowLog.getLogsForTag("PrinterHelper").single()
        assertEquals(Log.ERROR, logged.type)
        assertTrue(logged.msg.contains("printOrder") && logged.msg.contains("1001"))
        assertEquals("refused", logged.throwable.message)

        // No reset happened, so the same socket with its connect exception makes this job fail
        // too.
        PrinterHelper.printSalesReport(context, JSONObject(report))
        assertEquals("Print failed: refused", awaitToast())
    }

    @Test
    fun aFailedWriteReleasesThePrinter() {
        val jobs = listOf<() -> Unit>(
            { PrinterHelper.printOrder(context, JSONObject(order)) },
            { PrinterHelper.printSalesReport(context, JSONObject(report)) },
            { PrinterHelper.printTableBooking(context, JSONObject(), JSONObject("""{"guest_book_name":"John"}""")) },
            { PrinterHelper.printTestMessage(context) },
            { PrinterHelper.printInvoice(context, JSONObject(invoice)) })
        for (job in jobs) {
            // A fresh socket each round, so a socket closed by the previous job does not decide
            // this one.
            ShadowBluetoothDevice.reset()
            val socket = printerSocket()
            shadowOf(socket).setOutputStream(PipedOutputStream()) // not connected: every write fails
            job()
            assertTrue(awaitToast()!!.contains("Pipe not connected"))
            // Even after a failed write the job must close the socket, leaving the printer free
            // for the next job.
            assertFalse(socket.isConnected)
        }
    }

    // Rows of the image that a job prints
    private fun rows(job: () -> Unit) = copies(print(job)).single().sumOf { it.rows }.also { awaitToast() }

    @Test
    fun aTallLogoLeavesRoomForTheWholeReceipt() {
        // A 100 x 600 solid black logo; widened to 384 dots it scales by 3.84, so its 600 rows
        // become 2304.
        val logo = Bitmap.createBitmap(100, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        val png = ByteArrayOutputStream().also { logo.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/logo.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        val logoUrl = "http://localhost:${server.address.port}/logo.png"
        val booking = JSONObject("""{"guest_book_name":"John Smith","guest_count":4}""")
        // The table booking job reads printer_logo from its order object, and the other jobs from
        // their own JSON.
        val jobs = listOf<(JSONObject) -> Unit>(
            { PrinterHelper.printOrder(context, JSONObject(order).put("printer_logo", it.optString("printer_logo"))) },
            { PrinterHelper.printSalesReport(context, JSONObject(report).put("printer_logo", it.optString("printer_logo"))) },
            { PrinterHelper.printTableBooking(context, it, booking) },
            { PrinterHelper.printInvoice(context, JSONObject(invoice).put("printer_logo", it.optString("printer_logo"))) })
        try {
            for (job in jobs) {
                val without = rows { job(JSONObject()) }
                // the logo is scaled to 384 x 2304 and set 10 rows above the text
                assertEquals(without + 2304 + 10, rows { job(JSONObject().put("printer_logo", logoUrl)) })
            }
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun orderItemsThatWrapLeaveRoomForTheTotals() {
        val cart = JSONArray()
        // Twelve items with names long enough to wrap, so the receipt runs long before the totals.
        repeat(12) {
            cart.put(JSONObject().put("quantity", 1).put("menuname", "Large family pizza with extra toppings of the house")
                .put("total_price", "19.00").put("addons", JSONArray().put(JSONObject().put("combo_name", "Salad"))))
        }
        val longOrder = JSONObject(order).put("cart", cart)
        // Built from the text so that adding extra_cost leaves longOrder unchanged, because
        // JSONObject.put changes the object it is called on; the expected 41 rows is one text
        // line.
        val withExtraCost = JSONObject(longOrder.toString()).put("extra_cost", "1.00")
        // the extra cost adds one line to the totals at the bottom
        assertEquals(rows { PrinterHelper.printOrder(context, longOrder) } + 41,
            rows { PrinterHelper.printOrder(context, withExtraCost) })
    }

    @Test
    fun aGuestNameThatWrapsTakesALineEach() {
        val orderData = JSONObject("""{"orderid":"B-77"}""")
        // Only the guest name differs between the two bookings.
        fun booking(name: String) = JSONObject().put("guest_book_name", name).put("guest_count", 2)
        // The long name is expected to wrap onto a second line, which adds one text line of 41
        // rows.
        assertEquals(rows { PrinterHelper.printTableBooking(context, orderData, booking("John Smith")) } + 41,
            rows { PrinterHelper.printTableBooking(context, orderData, booking("Maximilianovic Barringtonshire")) })
    }
}
