package ru.ixsarix.lib

import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    @Test
    fun sendIntentAttachesFilesThroughTheFileProvider() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.dataDir, "wear_tracker.zip").apply { writeText("log") }
        val intent = makeSendIntent(context, "subject", arrayOf("a@b.c"), arrayOf("text"), arrayOf(file))
        val uri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        assertEquals("ru.ixsarix.weartracker.FileProvider", uri.authority)
        assertEquals("log", context.contentResolver.openInputStream(uri)!!.reader().readText())
        assertFalse(intent.hasExtra(Intent.EXTRA_TEXT))
    }
}
