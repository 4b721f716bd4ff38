/*
 * Drives the app's launcher activity under Robolectric by setting the shadow Bluetooth adapter's
 * enabled state and paired devices before each launch. It then reads the status text, toggle
 * button and device list back out of the views. The start helper configures the shared default
 * adapter and then builds the activity from the package's launch intent, so adapter state must be
 * set before it runs. Later changes reach the activity only through a lifecycle pass, such as
 * pause and resume, or through a button click. Row text is rebuilt from the list adapter's own
 * views by joining name and address.
 */
package com.example.idxdatalogger

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** Starts MainActivity as Android does, with Robolectric's Bluetooth shadows as the radio. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The single default adapter shared by every helper and test here; its shadow holds the
     * enabled flag and the paired set that the activity reads.
     */
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /**
     * Builds a shadow device with one cached service UUID, so the tap test can check which UUID
     * reaches the next screen.
     */
    private fun device(name: String, address: String, uuid: String): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(device).setUuids(arrayOf(ParcelUuid.fromString(uuid)))
        return device
    }

    private val loggerA = device("Logger A", "00:11:22:33:44:55", "00001101-0000-1000-8000-00805f9b34fb")
    /**
     * Its UUID differs from the first logger's in the last character, letting the tap test tell
     * which row's device was passed on.
     */
    private val loggerB = device("Logger B", "66:77:88:99:AA:BB", UUID_B)

    private fun start(enabled: Boolean, vararg devices: BluetoothDevice): ActivityController<MainActivity> {
        shadowOf(adapter).setEnabled(enabled)
        // A linked set keeps the argument order, and the expected row order in the list tests
        // depends on it.
        shadowOf(adapter).setBondedDevices(linkedSetOf(*devices))
        // As Android starts the app: the activity that the manifest names as its launcher
        val app = RuntimeEnvironment.getApplication()
        // The double-bang fails the test if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup runs create, start and resume, so the returned controller's activity already shows
        // the adapter state set above.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup()
    }

    private val MainActivity.status get() = findViewById<TextView>(R.id.BTstatus).text.toString()
    private val MainActivity.toggle get() = findViewById<Button>(R.id.BTtoggle)
    private val MainActivity.list get() = findViewById<ListView>(R.id.btDevices_list)

    /**
     * For each adapter position, inflates the row and joins its name and address with a space; a
     * row with an empty address yields a trailing space.
     */
    private fun MainActivity.rows(): List<String> = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        row.findViewById<TextView>(R.id.bt_device_name).text.toString() + " " +
            row.findViewById<TextView>(R.id.bt_MAC_address).text
    }

    @Test
    fun statusOnStartAndResume() {
        val controller = start(true)
        val activity = controller.get()
        assertEquals(activity.getString(R.string.bluetooth_en), activity.status)
        assertEquals(activity.getString(R.string.ds_bluetooth), activity.toggle.text.toString())
        assertEquals(View.VISIBLE, activity.list.visibility)

        shadowOf(adapter).setEnabled(false)
        // Disabling the radio changes nothing on screen until this resume pass makes the activity
        // read the adapter again.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.bluetooth_ds), activity.status)
        assertEquals(activity.getString(R.string.en_bluetooth), activity.toggle.text.toString())
        assertEquals(View.INVISIBLE, activity.list.visibility)
    }

    @Test
    fun statusWithoutBluetooth() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // Built directly rather than through start, since with Bluetooth unsupported there is no
        // adapter state to configure.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.no_bluetooth), activity.status)
        assertEquals(View.INVISIBLE, activity.toggle.visibility)
    }

    @Test
    fun toggleSwitchesBluetooth() {
        val activity = start(false, loggerA).get()
        // Starts disabled with one paired logger, so the first click must both enable the radio
        // and fill the list.
        activity.toggle.performClick()
        assertEquals(true, adapter.isEnabled)
        assertEquals(activity.getString(R.string.bluetooth_en), activity.status)
        assertEquals(activity.getString(R.string.ds_bluetooth), activity.toggle.text.toString())
        assertEquals(listOf("Logger A 00:11:22:33:44:55"), activity.rows())

        activity.toggle.performClick()
        assertEquals(false, adapter.isEnabled)
        assertEquals(activity.getString(R.string.bluetooth_ds), activity.status)
        assertEquals(View.INVISIBLE, activity.list.visibility)
    }

    @Test
    fun listShowsEachPairedDeviceOrAPlaceholder() {
        val activity = start(true, loggerA, loggerB).get()
        assertEquals(listOf("Logger A 00:11:22:33:44:55", "Logger B 66:77:88:99:AA:BB"), activity.rows())

        val empty = start(true).get()
        // With no paired devices the list holds one placeholder row, and its empty address leaves
        // a trailing space after the joined text.
        assertEquals(listOf(empty.getString(R.string.no_bluetooth_devices) + " "), empty.rows())
    }

    @Test
    fun tappingADeviceOpensSecondActivity() {
        val activity = start(true, loggerA, loggerB).get()
        // Position 1 is the second logger, so both extras must come from it, with the position
        // sent as the string form of the index.
        activity.list.performItemClick(null, 1, 1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SecondActivity::class.java.name, intent.component!!.className)
        assertEquals(UUID_B, intent.getStringExtra("UUID"))
        assertEquals("1", intent.getStringExtra("position"))

        val empty = start(true).get()
        empty.list.performItemClick(null, 0, 0)
        // Tapping the placeholder row starts nothing.
        assertNull(shadowOf(empty).nextStartedActivity)

        // A paired device whose service UUIDs are not cached
        val uncached = ShadowBluetoothDevice.newInstance("12:34:56:78:9A:BC")
        shadowOf(uncached).setName("Logger C")
        val unknown = start(true, uncached).get()
        // A device with no cached UUIDs has no service to pass on, and the tap starts nothing.
        unknown.list.performItemClick(null, 0, 0)
        assertNull(shadowOf(unknown).nextStartedActivity)
    }

    @Test
    fun pairButtonOpensSettingsAndTheListIsRebuiltOnReturn() {
        val controller = start(true, loggerA)
        val activity = controller.get()
        activity.findViewById<ImageButton>(R.id.pairButton).performClick()
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // The paired set changes while the activity is stopped; the assertion below passes only if
        // the restart pass rebuilds the list.
        controller.pause().stop()
        shadowOf(adapter).setBondedDevices(linkedSetOf(loggerA, loggerB))
        controller.restart().start().resume()
        assertEquals(listOf("Logger A 00:11:22:33:44:55", "Logger B 66:77:88:99:AA:BB"), activity.rows())
    }

    companion object {
        const val UUID_B = "00001101-0000-1000-8000-00805f9b34fc"
    }
}
