/*
 * Shows whether the phone has Bluetooth and whether it is on, lets the user switch it, lists
 * paired devices, and opens SecondActivity for a tapped device. onCreate stores the default
 * adapter in btAdapter and wires the listeners. onResume and the enable and disable helpers redraw
 * the status text, button label and list visibility from the adapter's state. fillDeviceList
 * refills the shared name and address lists from the bonded set, and BTlistAdapter turns copies of
 * them into rows, so row order follows the bonded set's iteration order.
 */
package com.example.idxdatalogger

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity(){

    /**
     * Null when the phone has no Bluetooth; assigned in onCreate, which runs before the first
     * onResume.
     */
    private var btAdapter: BluetoothAdapter? = null

    /**
     * Parallel lists in which index i of names and addresses belongs to the same bonded device;
     * only fillDeviceList writes them.
     */
    private val btNames = ArrayList<String>()
    private val btAddresses = ArrayList<String>()

    //This function is called first time and whenever the app resumes from background
    override fun onResume() {
        super.onResume()
        //Check whether bluetooth is enabled and displays the menu accordingly
        if ((btAdapter != null) && btAdapter!!.isEnabled){
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.bluetooth_en)
            findViewById<Button>(R.id.BTtoggle).text = getString(R.string.ds_bluetooth)
            // Rebuilt on each resume so devices paired in the settings screen opened by pairButton
            // appear when the user comes back.
            fillDeviceList()
            findViewById<ListView>(R.id.btDevices_list).adapter = BTlistAdapter(this, btNames, btAddresses)
            findViewById<ListView>(R.id.btDevices_list).visibility = View.VISIBLE
        } else if ((btAdapter != null) && (!btAdapter!!.isEnabled)) {
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.bluetooth_ds)
            findViewById<Button>(R.id.BTtoggle).text = getString(R.string.en_bluetooth)
            findViewById<ListView>(R.id.btDevices_list).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.no_bluetooth)
            // Matches the early return in onCreate, which leaves this button with no click
            // listener.
            findViewById<Button>(R.id.BTtoggle).visibility = View.INVISIBLE
            findViewById<ListView>(R.id.btDevices_list).visibility = View.INVISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        //Get the phone Bluetooth adapter (null if not supported)
        btAdapter = BluetoothAdapter.getDefaultAdapter()

        //Check whether Bluetooth is supported
        if (btAdapter == null){
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.no_bluetooth)
            findViewById<Button>(R.id.BTtoggle).visibility = View.INVISIBLE
            // Returning here skips all listener setup, so the toggle, list and pair button get no
            // handlers when there is no adapter.
            return
        }

        //When button Bluetooth Toggle is hit
        findViewById<Button>(R.id.BTtoggle).setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View) {
                // This listener is only set after the null check above, so btAdapter is non-null
                // when it runs.
                if (!btAdapter!!.isEnabled) {
                    enableBT(btAdapter)
                } else {
                    disableBT(btAdapter)
                }
            }
        })

        findViewById<ListView>(R.id.btDevices_list).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val pairedDevices = btAdapter!!.bondedDevices
                //The placeholder row shown when there are no paired devices is not a device
                if (position >= pairedDevices.size) {
                    return
                }
                // The row position is used as an index into the bonded-device set, so it relies on
                // the set having the same order as when fillDeviceList built the rows. A device
                // whose service UUIDs are not cached has none to connect with, so nothing opens.
                val uuid = pairedDevices.elementAt(position).uuids?.firstOrNull()?.uuid ?: return
                val msgIntent = Intent(this@MainActivity, SecondActivity::class.java)
                msgIntent.putExtra("UUID", uuid.toString())
                // The row index travels as a string, so the third row sends "2".
                msgIntent.putExtra("position", position.toString())
                startActivity(msgIntent)
            }
        })

        findViewById<ImageButton>(R.id.pairButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(button: View) {
                startActivity(Intent().setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS))
            }
        })

    }

    private fun fillDeviceList(){
        // Clearing first keeps repeated calls from onResume and enableBT from adding the same
        // device twice.
        btNames.clear()
        btAddresses.clear()
        for (device in btAdapter!!.bondedDevices) {
            btNames.add(device.name)
            btAddresses.add(device.address)
        }
    }

    private fun enableBT(BT: BluetoothAdapter?){
        if (BT == null){
            return
        }
        if (!BT.isEnabled){
            //turn on bluetooth
            BT.enable()
            // Waits one second on the calling thread, the UI thread here, after asking for the
            // state change and before the bonded devices are read and the views redrawn.
            Thread.sleep(1_000)
            //Shows bluetooth state
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.bluetooth_en)
            findViewById<Button>(R.id.BTtoggle).text = getString(R.string.ds_bluetooth)
            //Show available devices
            fillDeviceList()
            // A new adapter is needed each time because BTlistAdapter copies the lists when it is
            // built, so later refills do not reach an existing adapter.
            findViewById<ListView>(R.id.btDevices_list).adapter = BTlistAdapter(this, btNames, btAddresses)
            findViewById<ListView>(R.id.btDevices_list).visibility = View.VISIBLE
        }
    }

    private fun disableBT(BT: BluetoothAdapter?){
        if (BT == null){
            return
        }
        if (BT.isEnabled){
            //turn off bluetooth
            BT.disable()
            Thread.sleep(1_000)
            //Shows bluetooth state
            findViewById<TextView>(R.id.BTstatus).text = getString(R.string.bluetooth_ds)
            findViewById<Button>(R.id.BTtoggle).text = getString(R.string.en_bluetooth)
            //Hide available devices
            findViewById<ListView>(R.id.btDevices_list).visibility = View.INVISIBLE
        }
    }

    /**
     * Backs the paired-device list from snapshots of the name and address lists, with one
     * placeholder row when there are none.
     */
    private class BTlistAdapter(private val mContext: Context,
                                btNames: ArrayList<String>,
                                btAddresses: ArrayList<String>) :
            BaseAdapter() {

            /**
             * Copies taken at construction, so these rows stay fixed while fillDeviceList clears
             * and refills the activity's lists.
             */
            val btNamesInt = ArrayList<String>(btNames)
            val btAddressesInt = ArrayList<String>(btAddresses)

            //A single placeholder row is shown when there are no devices
            override fun getCount(): Int {
                // The emptiness test reads names while the count reads addresses; both have equal
                // size because fillDeviceList adds to each once per device. No paired devices
                // gives 1 row, three give 3.
                return if (btNamesInt.size == 0) {
                    1
                } else {
                    btAddressesInt.size
                }
            }

            override fun getItem(position: Int): Any {
                // Returns the position itself; the item click handler works from the position
                // directly and does not call this.
                return position
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
                // A fresh row is inflated on every call rather than reusing convertView.
                val rowMain = LayoutInflater.from(mContext).inflate(R.layout.bt_list_row_layout, viewGroup, false)
                val deviceName = rowMain.findViewById<TextView>(R.id.bt_device_name)
                val MACadress = rowMain.findViewById<TextView>(R.id.bt_MAC_address)
                // An empty names list means getCount returned 1, so position is 0 and that single
                // row gets the placeholder text with a blank address.
                if (btNamesInt.size != 0){
                    deviceName.text = btNamesInt[position]
                    MACadress.text = btAddressesInt[position]
                } else {
                    deviceName.text = mContext.getString(R.string.no_bluetooth_devices)
                    MACadress.text = ""
                }
                return rowMain
            }
    }
}
