package com.example.helloworldapp

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrinterHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Runs the main looper until the job's toast shows
    private fun awaitToast(): String? {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun noPrinterSelectedTellsTheUser() {
        PrinterHelper.printTestMessage(context)
        assertEquals("No printer selected", awaitToast())
    }
}
