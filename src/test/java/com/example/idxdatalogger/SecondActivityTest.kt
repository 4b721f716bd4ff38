/*
 * Checks the device screen's connect, read, disconnect and export paths while the app's reader and
 * closer threads run beside the test. Frames are built here in the logger's byte layout and fed
 * through the shared shadow socket. waitFor then polls until a view or thread condition holds,
 * idling the main looper so that the app's posted UI updates land. Every test must leave no app
 * reader, closer or feeder thread alive, which the After hook enforces. For that reason, tests
 * that leave a reader blocked finish by feeding one more frame from a writer that ends.
 */
package com.example.idxdatalogger

import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Looper
import android.os.ParcelUuid
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * Opens SecondActivity from MainActivity's row tap, as the app does. Robolectric's Bluetooth
 * shadows stand in for the radio and the data logger: the logger's bytes go in through the shadow
 * socket's input-stream feeder, written from a thread of the test's that ends when it is done, so
 * that the app's reader then fails its read and ends too.
 */
@RunWith(RobolectricTestRunner::class)
class SecondActivityTest {

    private val uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    private val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    /**
     * Read anew on each access; feed and the connected-state assertions both go through this
     * getter.
     */
    private val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(uuid)
    /**
     * Every feeder thread started by feed, kept so that endThreads can wait for them to finish.
     */
    private val writers = ArrayList<Thread>()

    /**
     * Reaches the screen the way a user does: one enabled, paired device, a tap on its row in the
     * main list, and the intent that tap starts, so the extras match what the app sends.
     */
    private fun open(): SecondActivity {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(device).setName("Logger 7")
        shadowOf(device).setUuids(arrayOf(ParcelUuid(uuid)))
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<ListView>(R.id.btDevices_list).performItemClick(null, 0, 0)
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SecondActivity::class.java, intent).setup().get()
    }

    /** The logger: writes what [write] sends into the socket from a thread that then ends. */
    private fun feed(write: (OutputStream) -> Unit) {
        val feeder = shadowOf(socket).inputStreamFeeder
        // An IOException from a write ends the thread quietly; the thread is recorded in writers
        // either way.
        writers += Thread { try { write(feeder) } catch (e: IOException) { } }.apply { start() }
    }

    /**
     * Builds one 15-byte frame: five header bytes with the ID big-endian in bytes 3 and 4, first
     * and second as little-endian 32-bit values in bytes 5–8 and 9–12, an XOR of bytes 0–12 in
     * byte 13, and 13 in the last byte. For ID 55, first defaults to 55000 (hex D6D8), so bytes
     * 5–8 are D8, D6, 0, 0. A nonzero checksumError flips bits of the checksum so the frame is
     * corrupt.
     */
    private fun frame(id: Int, first: Int = id * 1000, second: Int = id * 100, checksumError: Int = 0): ByteArray {
        val bytes = ByteArray(15)
        val header = intArrayOf(67, 11, 0, id shr 8, id and 0xFF)
        for (i in 0..4) bytes[i] = header[i].toByte()
        for (i in 0..3) {
            bytes[5 + i] = (first shr (8 * i)).toByte()
            bytes[9 + i] = (second shr (8 * i)).toByte()
        }
        bytes[13] = (bytes.take(13).fold(0) { x, b -> x xor b.toInt() } xor checksumError).toByte()
        bytes[14] = 13
        return bytes
    }

    /**
     * Concatenates one frame per ID in order; 55..64 gives ten frames, 150 bytes.
     */
    private fun frames(ids: IntRange) = ids.map { frame(it) }.reduce { a, b -> a + b }

    /** What the logger streams over and over, with junk, a frame with a bad checksum and IDs out of range. */
    private val cycle = byteArrayOf(1, 2, 3) + frame(100, 7, 7, checksumError = 1) + frame(54) + frame(215) + frames(55..214)

    /**
     * Finds the app's live reader threads by type among every thread in the JVM, since the test
     * holds no reference to them.
     */
    private fun readers() = Thread.getAllStackTraces().keys.filter { it is SecondActivity.ReadBluetooth && it.isAlive }
    private fun closers() = Thread.getAllStackTraces().keys.filter { it is SecondActivity.DisconnectBluetooth && it.isAlive }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 20 seconds, idling the main looper on each pass so UI updates posted by
        // background threads run before the condition is checked again.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last idle and check, so a condition met on the final pass still passes and a timeout
        // fails with a message.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", condition())
    }

    @After
    fun endThreads() {
        // Keeps background threads from one test from running into the next, where readers() would
        // count them.
        waitFor { readers().isEmpty() && closers().isEmpty() && writers.none { it.isAlive } }
    }

    private fun SecondActivity.visibility(id: Int) = findViewById<View>(id).visibility
    private fun SecondActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Reads each stored packet's ID back from header bytes 3 and 4, big-endian and unsigned: bytes
     * 0 and 215 give 215.
     */
    private fun SecondActivity.ids() = data.map { (it[3].toInt() and 0xFF) * 256 + (it[4].toInt() and 0xFF) }
    private fun SecondActivity.notification(): Notification? =
        shadowOf(getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.lastOrNull()
    private fun SecondActivity.connect() {
        findViewById<ImageButton>(R.id.connectButton).performClick()
        // Polls until the connect button is enabled again, so the assertions that follow see the
        // outcome of the attempt.
        waitFor { findViewById<ImageButton>(R.id.connectButton).isEnabled }
    }

    private fun SecondActivity.readAll() {
        connect()
        // Each pass of the cycle holds every in-range ID once, so four passes carry more than the
        // reader needs; the wait ends once the reader stops.
        feed { out -> repeat(4) { out.write(cycle) } }
        waitFor { readers().isEmpty() }
    }

    @Test
    fun opensForTheChosenDevice() {
        val activity = open()
        assertEquals("Logger 7", activity.text(R.id.btDeviceLabel))
        assertEquals(View.VISIBLE, activity.visibility(R.id.connectButton))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.exportButton))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.disconnectButton))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.progressBar))
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The activity registers a notification channel with ID "4", named after the app.
        assertEquals(activity.getString(R.string.app_name), manager.getNotificationChannel("4").name)
    }

    @Test
    @Config(shadows = [WatchedSocket::class])
    fun connectStartsReadingOrReportsAFailure() {
        val activity = open()
        activity.connect()
        assertTrue(socket.isConnected)
        // Shows that connect ran on a thread other than the test's, as recorded by WatchedSocket.
        assertNotSame(Thread.currentThread(), WatchedSocket.connectedOn)
        assertEquals(View.INVISIBLE, activity.visibility(R.id.connectButton))
        assertEquals(View.VISIBLE, activity.visibility(R.id.disconnectButton))
        assertEquals(View.VISIBLE, activity.visibility(R.id.progressBar))
        assertEquals(1, readers().size)
        // A single frame from a writer that then ends makes the reader's next read fail, so the
        // reader exits before the After hook.
        feed { it.write(frame(55)) }
        waitFor { readers().isEmpty() }

        // A socket that will not connect
        val failing = open()
        // Closing the shadow socket before the tap makes the app's connect fail.
        socket.close()
        failing.connect()
        assertEquals(failing.getString(R.string.connectionFailed), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, failing.visibility(R.id.connectButton))
        assertTrue(readers().isEmpty())
    }

    /** A socket that notes the thread that connects it. */
    @Implements(BluetoothSocket::class)
    class WatchedSocket : ShadowBluetoothSocket() {
        @Implementation
        override fun connect() {
            connectedOn = Thread.currentThread()
            super.connect()
        }
        /**
         * Static, so the value outlives each test; it is only read after a connect in the same
         * test.
         */
        companion object { var connectedOn: Thread? = null }
    }

    @Test
    fun readsAndShowsProgressThenStopsAt160Packets() {
        val activity = open()
        activity.connect()
        // Holds the feeder after the first ten frames, so the mid-download state can be checked
        // before the rest arrive.
        val gate = CountDownLatch(1)
        feed { out ->
            out.write(frames(55..64))
            gate.await()
            repeat(4) { out.write(cycle) }
        }
        // Ten of 160 packets: the label reads 10/160... and the list has one row per packet.
        waitFor { activity.text(R.id.msgSize) == "10/160..." && activity.findViewById<ListView>(R.id.dataList).adapter?.count == 10 }
        // 10 × 100 / 160 is 6.25, and the bar shows 6.
        assertEquals(6, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        val list = activity.findViewById<ListView>(R.id.dataList)
        assertEquals("ID 55 read", (list.adapter.getView(0, null, list) as TextView).text.toString())
        assertEquals(activity.getString(R.string.downloading), activity.notification()!!.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.exportButton))

        gate.countDown()
        waitFor { readers().isEmpty() }
        // Only IDs 55 to 214 are kept, each once, although the cycle also carries 54, 215, junk
        // bytes and repeats.
        assertEquals((55..214).toList(), activity.ids().sorted())
        // The stored ID-100 packet is the good one, not the earlier copy with the bad checksum.
        assertArrayEquals(frame(100), activity.data.first { it[4] == 100.toByte() })
        assertEquals("160/160", activity.text(R.id.msgSize))
        assertEquals(View.VISIBLE, activity.visibility(R.id.exportButton))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.disconnectButton))
        // On completion the progress layer is tinted with the complete colour.
        assertEquals(PorterDuffColorFilter(ContextCompat.getColor(activity, R.color.colorComplete), PorterDuff.Mode.SRC_IN),
            (activity.findViewById<ProgressBar>(R.id.progressBar).progressDrawable as LayerDrawable)
                .findDrawableByLayerId(android.R.id.progress).colorFilter)
        assertEquals(activity.getString(R.string.collectionComplete), activity.notification()!!.extras.getString(Notification.EXTRA_TEXT))
        // The read flag is cleared once all 160 packets are in.
        assertFalse(activity.shouldRead.get())
    }

    @Test
    fun aFirstReadWithoutAWholeFrameDoesNotStopTheNextReads() {
        val activity = open()
        activity.connect()
        feed { out ->
            out.write(ByteArray(20) { 7 })
            Thread.sleep(300)
            out.write(frames(55..64))
        }
        waitFor { readers().isEmpty() }
        // The ten frames are stored in the order sent.
        assertEquals((55..64).toList(), activity.ids())
    }

    @Test
    fun lostConnectionPausesTheCollection() {
        val activity = open()
        activity.connect()
        // Five frames, then the writer ends, so the reader's next read fails as a lost connection.
        feed { it.write(frames(55..59)) }
        waitFor { readers().isEmpty() }
        assertEquals(activity.getString(R.string.lostConnection), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.visibility(R.id.connectButton))
        assertEquals(View.INVISIBLE, activity.visibility(R.id.disconnectButton))
        assertEquals(activity.getString(R.string.collectionPaused), activity.notification()!!.extras.getString(Notification.EXTRA_TEXT))
        // The five packets read before the loss are kept.
        assertEquals(5, activity.data.size)
    }

    @Test
    fun disconnectClosesTheSocket() {
        val activity = open()
        activity.connect()
        activity.findViewById<ImageButton>(R.id.disconnectButton).performClick()
        waitFor { activity.visibility(R.id.connectButton) == View.VISIBLE }
        assertFalse(socket.isConnected)
        assertEquals(View.INVISIBLE, activity.visibility(R.id.disconnectButton))
        // Lets a reader still blocked on the stream fail its read and end before the After hook.
        feed { it.write(frame(55)) }
    }

    @Test
    @Config(shadows = [StuckSocket::class])
    fun disconnectReportsASocketThatWillNotClose() {
        val activity = open()
        activity.connect()
        activity.findViewById<ImageButton>(R.id.disconnectButton).performClick()
        // StuckSocket's close always throws, so the app shows the socket-not-closed toast.
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.socketNotClosed) }
        feed { it.write(frame(55)) }
    }

    /** A socket whose close fails. */
    @Implements(BluetoothSocket::class)
    class StuckSocket : ShadowBluetoothSocket() {
        @Implementation
        override fun close() {
            throw IOException("stuck")
        }
    }

    /**
     * Opens the export dialog, fills both fields and confirms; the two entries become part of the
     * file name.
     */
    private fun SecondActivity.export(company: String, name: String) {
        findViewById<ImageButton>(R.id.exportButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.companyDialogBox).setText(company)
        dialog.findViewById<EditText>(R.id.nameDialogBox).setText(name)
        dialog.findViewById<Button>(R.id.okButton).performClick()
    }

    @Test
    fun exportWritesTheCsvAndSharesIt() {
        val activity = open()
        activity.findViewById<ImageButton>(R.id.exportButton).performClick()
        // With no data read yet, the export button opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        activity.readAll()

        activity.export("Acme", "Jo")
        val lines = File(activity.getExternalFilesDir(null), "export_Acme_Jo.csv").readLines()
        // A header plus 40 rows from the 160 packets.
        assertEquals(41, lines.size)
        assertEquals("ID,Time Stamp (mS),Tank Pressure (PSI),Basket Pressure (PSI),Nozzle Pressure (PSI)," +
            "Small Motor Speed (RPM),Large Motor Speed (RPM),Hyd Oil Temp (deg F),Emulsion Temp (deg F)", lines[0])
        // The first row draws on frames 55 to 58: 55000 and 55.0 from frame 55 (second 5500
        // divided by 100), 560.0 and 56.0 from frame 56 scaled the same way, and frames 57 and 58
        // unscaled. The last row likewise covers 211 to 214.
        assertEquals("55,55000,55.0,560.0,56.0,57000.0,5700.0,58000.0,5800.0", lines[1])
        assertEquals("211,211000,211.0,2120.0,212.0,213000.0,21300.0,214000.0,21400.0", lines[40])

        // Exporting wraps a send intent in a chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.example.idxdatalogger30.provider", uri.authority)
        assertTrue(uri.path!!.endsWith("/export_Acme_Jo.csv"))
        assertArrayEquals(arrayOf("logs@company.example", "support@company.example"), share.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Troubleshoot Sequence Results", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(activity.getString(R.string.emailBody) + " Jo at Acme", share.getStringExtra(Intent.EXTRA_TEXT))

        // A file that cannot be written
        activity.export("No/Such", "Jo")
        // A slash in the company entry puts the file in a subdirectory that does not exist, so the
        // write fails and no share intent follows.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.csvWriteFailed), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
