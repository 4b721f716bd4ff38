package com.example.idxdatalogger

import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This activity connects to the bluetooth device, does the reading/parsing, and displays messages
 */

class SecondActivity : AppCompatActivity() {
    var btAdapter: BluetoothAdapter? = null
    var btDevice: BluetoothDevice? = null
    var socket: BluetoothSocket? = null

    // Provides the variable indices for the data/id byte arrays (data packets from the katronic)
    val idMSBindex: Int = 3
    val idLSBindex: Int = 4
    private val data1index: Int = 5
    private val data2index: Int = 6
    private val data3index: Int = 7
    private val data4index: Int = 8
    private val data5index: Int = 9
    private val data6index: Int = 10
    private val data7index: Int = 11
    private val data8index: Int = 12

    private var company: String? = null
    private var name: String? = null

    /**
     *  This sets up the array of byte arrays for the incoming data packets from the Katronic
     *  msgCheck is {ID 0, ID 1, ... ID 535} and contains booleans to avoid double adding messages to the data array
     *  shouldRead stops the reading loop once all packets are in
     */
    var data = ArrayList<ByteArray>()
    /**
     * Indexed directly by packet ID, so IDs 0..535 fit.
     */
    var msgCheck = BooleanArray(536)
    /**
     * Shared between the reader thread and the UI, so it is atomic.
     */
    var shouldRead = AtomicBoolean(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second)
        createNoteChannel()
        // Hide the export and disconnect buttons until they are needed
        findViewById<ImageButton>(R.id.exportButton).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.disconnectButton).visibility = View.INVISIBLE

        // Both extras are required. A missing position makes the !! throw, and a malformed UUID
        // string makes fromString throw.
        val position = Integer.parseInt(intent.getStringExtra("position")!!)
        val uuid = UUID.fromString(intent.getStringExtra("UUID"))
        btDevice = findBT(position)
        findViewById<TextView>(R.id.btDeviceLabel).text = btDevice!!.name.toString()
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        /**
         * Hooks up the connect button and starts the BT connection and reading
         */

        findViewById<ImageButton>(R.id.connectButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // The connect blocks, so it runs off the UI thread, and the button waits for it.
                it?.isEnabled = false
                Thread {
                    ConnectBluetooth(uuid, this@SecondActivity).run()
                    ConnectBluetooth(uuid, this@SecondActivity).interrupt()
                    runOnUiThread {
                        it?.isEnabled = true
                        conStat(socket!!)
                        if (socket!=null) {
                            if (socket!!.isConnected) {
                                // Cancel the "Collection Paused" notification
                                val noteManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                // Clears every notification from this app, including the "Collection
                                // Paused" one posted when a read fails.
                                noteManager.cancelAll()
                                // Start reading from BT
                                ReadBluetooth(this@SecondActivity, uuid).start()
                                // After this, ReadBluetooth.run() is called
                                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                            }
                        }
                    }
                }.start()
            }
        })

        /**
         * Hooks up the disconnect button.
         */

        findViewById<ImageButton>(R.id.disconnectButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                ReadBluetooth(this@SecondActivity, uuid).interrupt()
                DisconnectBluetooth(this@SecondActivity, false).start()
                conStat(socket!!)
            }
        })

        /**
         * Hooks up the export button -> finds the data -> opens the company info dialog
         */

        findViewById<ImageButton>(R.id.exportButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // shouldRead becomes false only after all 160 packets are stored, so export stays
                // disabled until then.
                if (!shouldRead.get()) {    // Only export once reading has finished
                    // Cancel the "Download Complete" notification
                    val noteManager =  getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Clears every notification from this app, including "Download Complete".
                    noteManager.cancelAll()
                    // Open the company info dialog
                    exportShareData()
                }
            }
        })
    }

    /**
     * This sorts the data by ID, opens the dialog for company info, and then writes the .csv and opens email.
     * TODO: separate the company info part of the dialog and make it dependent on the export button
     */

    private fun exportShareData() {
        // The sort is by ID, with the MSB first and unsigned bytes. Signed comparison would put
        // LSB 0x80 (-128) before 0x7F. exportData relies on this order to group four consecutive
        // IDs into one row.
        data.sortWith(compareBy<ByteArray>({ byteToUInt(it[idMSBindex]) }, { byteToUInt(it[idLSBindex]) }))
        var expComplete = false
        var inputComplete = false
        // Inflate and display the dialog
        val dialogView = LayoutInflater.from(this).inflate(R.layout.companyinfo_dialog,null)
        val dialogBuilder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setTitle(getString(R.string.dialogTitle))
        // show() returns the dialog so the OK handler can dismiss it.
        val infoDialog = dialogBuilder.show()

        /**
         * Once OK is clicked on the dialog, start writing the .csv file.
         * (The okButton only exists in the dialog; this is acting kind of like a sub-activity of SecondActivity)
         */

        dialogView.findViewById<Button>(R.id.okButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                // Find the fields that were filled in, hide the dialog
                company = dialogView.findViewById<EditText>(R.id.companyDialogBox).text.toString()
                name = dialogView.findViewById<EditText>(R.id.nameDialogBox).text.toString()
                infoDialog.dismiss()
                // Set on OK just before the check that starts the export.
                inputComplete = true
                if (inputComplete) {
                    // ...start writing the data
                    Thread (Runnable { expComplete = exportData(data, company!!, name!!) }).run()
                    // run() keeps this on the current thread, so expComplete is set before it is checked below
                }
                // Once the writing is complete...
                if (expComplete) {
                    // Make the file from the context, package it up for emailing, email it off
                    val sendFile = File("${getExternalFilesDir(null)}" + "/export_" + company + "_" + name + ".csv")
                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "text/plain"
                    val uri = if (Build.VERSION.SDK_INT < 24) {
                        Uri.fromFile(sendFile)
                    } else {
                        // The authority string must match the FileProvider authority declared for
                        // the app, or getUriForFile throws.
                        FileProvider.getUriForFile(this@SecondActivity, "com.example.idxdatalogger30.provider", sendFile)
                    }
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@company.example", "support@company.example"))
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Troubleshoot Sequence Results")
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailBody) + " " + name + " " + getString(R.string.at) + " " + company)
                    // Send the downloaded file to the email chooser
                    startActivityForResult(Intent.createChooser(shareIntent, "Share file to:"), 0)
                }
                else {
                    Toast.makeText(this@SecondActivity, R.string.csvWriteFailed, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    private fun findBT(deviceIndex:Int): BluetoothDevice? {
        btAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices: Set<BluetoothDevice> = btAdapter!!.bondedDevices
        // The position comes from the previous screen and must index the bonded set in the same
        // order. An out-of-range index throws.
        return pairedDevices.elementAt(deviceIndex)
    }

    /**
     * Fires a notification
     * TODO: add an "error" notification
     */

    private fun notify(mContext: Context, paused:Boolean, complete:Boolean, progress: Int) {
        // Must equal the channel ID created in createNoteChannel.
        val channelID = "4"
        // View builder
        val noteRun_intent = Intent(this, SecondActivity::class.java)
        // FLAG_UPDATE_CURRENT reuses the PendingIntent with request code 2 and refreshes its
        // extras.
        val pendingAct2 = PendingIntent.getActivity(this, 2, noteRun_intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(mContext, channelID)
            .setSmallIcon(R.drawable.ic_appicon)
            .setContentTitle(getString(R.string.app_name))
            .setContentIntent(pendingAct2)
        // Set the notification attributes
        if(complete) {
            // Complete takes priority over paused when both flags are set.
            builder.setContentText(getString(R.string.collectionComplete))
                .setOnlyAlertOnce(false)
                .setVibrate(longArrayOf(40,100,40,100,40,100,40,100,40,200))
                .setProgress(0, 0, false)
                .setAutoCancel(true)
        }
        else if (paused) {
            builder.setContentText(getString(R.string.collectionPaused))
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setVibrate(longArrayOf(50,250,50,250))
                .setProgress(0,0, true)
        }
        else {
            builder.setContentText(getString(R.string.downloading))
                .setProgress(160, progress, false)
                .setAutoCancel(false)
                .setVibrate(longArrayOf(50,250,50,250))
                .setOnlyAlertOnce(true)
        }
        val notificationManagerCompat = NotificationManagerCompat.from(mContext)
        // Fires the notification
        notificationManagerCompat.notify("note", 4 , builder.build())
    }

    // This creates a notification channel, which is apparently necessary for notifications of "importance."
    private fun createNoteChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val descTxt = getString(R.string.collectionComplete)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The channel ID "4" must match the ID used in notify(). From Android O, a
            // notification posted to an unregistered channel is not shown.
            val channel = NotificationChannel("4", name, importance).apply {
                description = descTxt
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * This displays 'connect' or 'disconnect' based on the connection status
     */

    fun conStat(socket:BluetoothSocket) {
        // Exactly one of the connect and disconnect buttons is visible at a time.
        if (!socket.isConnected) {
            findViewById<ImageButton>(R.id.connectButton).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.disconnectButton).visibility = View.INVISIBLE
        }
        else {
            findViewById<ImageButton>(R.id.connectButton).visibility = View.INVISIBLE
            findViewById<ImageButton>(R.id.disconnectButton).visibility = View.VISIBLE
        }
    }

    /**
     * XORs the frame bytes together with whichever data bytes are present
     */

    private fun checkSum(SOC:Byte, length:Byte, command:Byte, ID_MSB:Byte, ID_LSB:Byte, data1:Byte?, data2:Byte?, data3:Byte?, data4:Byte?, data5:Byte?, data6:Byte?, data7:Byte?, data8:Byte?):Byte {
        val chckSum:Byte

        // The data bytes are checked from data8 down. When a higher one is present, every lower
        // one must be non-null, or the !! throws.
        if (data8 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data7!!.toInt() xor data6!!.toInt() xor data5!!.toInt() xor data4!!.toInt() xor data3!!.toInt() xor data2!!.toInt() xor data1!!.toInt() xor data8.toInt()).toByte()
        }
        else if (data7 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data7.toInt() xor data6!!.toInt() xor data5!!.toInt() xor data4!!.toInt() xor data3!!.toInt() xor data2!!.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data6 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data6.toInt() xor data5!!.toInt() xor data4!!.toInt() xor data3!!.toInt() xor data2!!.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data5 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data5.toInt() xor data4!!.toInt() xor data3!!.toInt() xor data2!!.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data4 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data4.toInt() xor data3!!.toInt() xor data2!!.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data3 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data3.toInt() xor data2!!.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data2 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data2.toInt() xor data1!!.toInt()).toByte()
        }
        else if (data1 != null) {
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt() xor data1.toInt()).toByte()
        }
        else {
            // With no data bytes, only the five header bytes are XORed. For example, 67 xor 11 xor
            // 0 xor 0 xor 55 = 127.
            chckSum = (SOC.toInt() xor length.toInt() xor command.toInt() xor ID_MSB.toInt() xor ID_LSB.toInt()).toByte()
        }

        return chckSum
    }

    /**
     * Maps a signed byte to 0..255. For example, -1 gives -1 + 256 = 255 and -128 gives 128;
     * non-negative bytes are unchanged.
     */
    fun byteToUInt(inByte:Byte):Int {
        if (inByte < 0)
            return inByte + 255 + 1
        return inByte.toInt()
    }

    /**
     * Writes the data to the .csv file in given order.
     * Each value is 4 bytes, least significant byte first. The '/100's are the scaling factors for the pressures.
     *
     * ID	 Time Stamp	 Tank Pressure (PSI)	 Basket Pressure (PSI)	 Nozzle Pressure (PSI)	 Small Motor Speed (RPM)	 Large Motor Speed (RPM)	 Hyd Oil Temp (deg F)	 Emulsion Temp (deg F)
     */

    fun exportData(data:ArrayList<ByteArray>, company:String, name:String):Boolean {
        val csvHeader = "ID,Time Stamp (mS),Tank Pressure (PSI),Basket Pressure (PSI),Nozzle Pressure (PSI),Small Motor Speed (RPM),Large Motor Speed (RPM),Hyd Oil Temp (deg F),Emulsion Temp (deg F)"
        var idDone = false
        var timeDone = false
        var tankDone = false
        var strainerDone = false
        var sprayDone = false
        var smallDone = false
        var largeDone = false
        var oilDone = false
        var emuDone = false

        val fileName = "export_$company" + '_' + "$name.csv"
        val path = this.getExternalFilesDir(null)
        val csvWriter = File(path, fileName)
        // Deleting first makes a repeated export with the same company and name start a fresh
        // file, not append to the old one.
        try {
            csvWriter.delete()
            csvWriter.createNewFile()
            csvWriter.appendText(csvHeader)
            csvWriter.appendText("\n")
            for (row: ByteArray in data) {
                // Big-endian ID. For example, MSB 0 and LSB 55 give 55, and MSB 1 and LSB 0 give
                // 256.
                val id = byteToUInt(row[idMSBindex])*256 + byteToUInt(row[idLSBindex])
                // Each CSV row takes four consecutive IDs. ID 55 gives 0 (ID, time, tank), 56
                // gives 1 (basket, nozzle), 57 gives 2 (motor speeds) and 58 gives 3
                // (temperatures, then newline). So 160 packets give 40 rows.
                when (((id-55)%4)) {
                    0-> {
                        if (!idDone) {
                            csvWriter.appendText(id.toString())
                            csvWriter.appendText(",")
                            idDone = true
                        }
                        if (!timeDone) {
                            // Four bytes, least significant first. For example, 10,39,0,0 gives 10
                            // + 39*256 = 10,000. Whole milliseconds, so large times stay exact.
                            csvWriter.appendText((byteToUInt(row[data1index]) + byteToUInt(row[data2index]).toLong()*256 + byteToUInt(row[data3index]).toLong()*65536 + byteToUInt(row[data4index]).toLong()*16777216).toString())
                            csvWriter.appendText(",")
                            timeDone = true
                        }
                        if (!tankDone) {
                            // Pressures are divided by 100. For example, bytes 16,39,0,0 give
                            // 10,000 and are written as 100.0 PSI.
                            csvWriter.appendText(((byteToUInt(row[data5index]) + byteToUInt(row[data6index]).toFloat()*256 + byteToUInt(row[data7index]).toFloat()*65536 + byteToUInt(row[data8index]).toFloat()*16777216)/100).toString())
                            csvWriter.appendText(",")
                            tankDone = true
                        }
                    }
                    1-> {
                        if (!strainerDone) {
                            csvWriter.appendText(((byteToUInt(row[data1index]) + byteToUInt(row[data2index]).toFloat()*256 + byteToUInt(row[data3index]).toFloat()*65536 + byteToUInt(row[data4index]).toFloat()*16777216)/100).toString())
                            csvWriter.appendText(",")
                            strainerDone = true
                        }
                        if (!sprayDone) {
                            csvWriter.appendText(((byteToUInt(row[data5index]) + byteToUInt(row[data6index]).toFloat()*256 + byteToUInt(row[data7index]).toFloat()*65536 + byteToUInt(row[data8index]).toFloat()*16777216)/100).toString())
                            csvWriter.appendText(",")
                            sprayDone = true
                        }
                    }
                    2-> {
                        if (!smallDone) {
                            csvWriter.appendText((byteToUInt(row[data1index]) + byteToUInt(row[data2index]).toFloat()*256 + byteToUInt(row[data3index]).toFloat()*65536 + byteToUInt(row[data4index]).toFloat()*16777216).toString())
                            csvWriter.appendText(",")
                            smallDone = true
                        }
                        if (!largeDone) {
                            csvWriter.appendText((byteToUInt(row[data5index]) + byteToUInt(row[data6index]).toFloat()*256 + byteToUInt(row[data7index]).toFloat()*65536 + byteToUInt(row[data8index]).toFloat()*16777216).toString())
                            csvWriter.appendText(",")
                            largeDone = true
                        }
                    }
                    3-> {
                        if (!oilDone) {
                            csvWriter.appendText((byteToUInt(row[data1index]) + byteToUInt(row[data2index]).toFloat()*256 + byteToUInt(row[data3index]).toFloat()*65536 + byteToUInt(row[data4index]).toFloat()*16777216).toString())
                            csvWriter.appendText(",")
                            oilDone = true
                        }
                        if (!emuDone) {
                            csvWriter.appendText((byteToUInt(row[data5index]) + byteToUInt(row[data6index]).toFloat()*256 + byteToUInt(row[data7index]).toFloat()*65536 + byteToUInt(row[data8index]).toFloat()*16777216).toString())
                            // The last column ends the row with a newline instead of a comma.
                            csvWriter.appendText("\n")
                            emuDone = true
                        }
                    }
                }
                // Once all nine columns are written, the flags reset so the next group starts a
                // new row. Until then, a field already written in the current row is skipped.
                if (idDone.and(timeDone).and(tankDone).and(strainerDone).and(sprayDone).and(smallDone).and(largeDone).and(oilDone).and(emuDone)) {
                    idDone = false
                    timeDone = false
                    tankDone = false
                    strainerDone = false
                    sprayDone = false
                    smallDone = false
                    largeDone = false
                    oilDone = false
                    emuDone = false
                }
            }
            return true
        } catch (e:IOException) {
            runOnUiThread {
                Toast.makeText(this, R.string.csvWriteFailed, Toast.LENGTH_LONG).show()
            }
            Log.i("FILE TAG", e.toString())
            return false
        }
    }

    private class DataListAdapter(context: Context, private val data: ArrayList<ByteArray>) : BaseAdapter() {
        private val mContext: Context = context
        override fun getCount(): Int {
            return data.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return position
        }

        override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup?): View {
            val textView = TextView(mContext)
            // Indices 3 and 4 are the ID MSB and LSB, the same as idMSBindex and idLSBindex in the
            // activity.
            textView.text = mContext.getString(R.string.idLabel) + " " + (byteToUInt(data[position][3])*256 + byteToUInt(data[position][4])).toString() + " " + mContext.getString(R.string.read)
            return textView
        }

        fun byteToUInt(inByte:Byte):Int {
            if (inByte < 0)
                return (inByte + 255 + 1)
            return inByte.toInt()
        }
    }

    /**
     * This parses the incoming array from the Katronic which may contain multiple data packets, corrupted packets, etc.
     * findFrame parses the array and returns a Set<Int> with:
     *
     * set.elementAt(0) = -100 for good data, -10 if no frame was found, 0 if a frame was found but its checksum failed.
     * set.elementAt(1) = the starting index within the given array of the data packet.
     * set.elementAt(2) = the ending index within the given array of the data packet.
     */
    fun findFrame(bytes:ByteArray): Set<Int> {
        // setOf keeps insertion order, so elementAt(0), (1) and (2) read back status, begin and
        // end. The three values are always distinct (status negative, begin 0..14, end begin+14),
        // so none collapse.
        var returnSet:Set<Int> = setOf(0, -1, -2)
        val sof:Byte = 67
        val length:Byte = 11
        val eof:Byte = 13
        var sofFound = false      // Is the start of frame byte found?
        var lengthFound = false   // Is the length byte found?
        var commandFound = false  // Is the command byte found?
        var eofFound = false      // is the end of frame byte found?
        var begin:Int
        var end:Int

        // The window passed in is 29 bytes, so every start offset i from 0 to 14 still leaves i+14
        // inside it. A frame is 15 bytes: start byte, length 11, command 0, ID MSB, ID LSB, eight
        // data bytes, checksum, end byte 13.
        for (i in 0..14) {
            begin = i
            // Validate the start of frame
            if (bytes[i] == sof) {
                sofFound = true
                // Validate the message length
                if (bytes[i+1] == length) {
                    lengthFound = true
                    // Validate the command
                    if (bytes[i+2] == 0.toByte()) {
                        commandFound = true
                        // Validate the eof
                        if (bytes[i+14] == eof) {
                            eofFound = true
                            end = i+14
                            // Validate the checksum
                            val frameCheckSum = checkSum(bytes[i], bytes[i+1], bytes[i+2], bytes[i+3], bytes[i+4], bytes[i+5], bytes[i+6], bytes[i+7], bytes[i+8], bytes[i+9], bytes[i+10], bytes[i+11], bytes[i+12])
                            if (frameCheckSum == bytes[i+13]) {
                                return setOf(-100, begin, end)
                            }
                        }
                    }
                }
            }
            // If any of the frame attributes aren't found, reset everything and try again.
            if (!sofFound || !lengthFound || !commandFound || !eofFound) {
                sofFound = false
                lengthFound = false
                commandFound = false
                eofFound = false
            }
        }
        if (!sofFound || !lengthFound || !commandFound || !eofFound)
            returnSet = setOf(-10, -5, -6)
        return returnSet
    }

    /**
     *  This connects the bluetooth socket and shows a toast if the connection fails.
     */

    inner class ConnectBluetooth(private val uuid: UUID, val mContext: Context) : Thread() {
        override fun run() {
            // Discovery slows an RFCOMM connect, so it is cancelled first.
            btAdapter?.cancelDiscovery()
            socket = btDevice!!.createRfcommSocketToServiceRecord(uuid)
            try {
                // connect() blocks until it connects or throws IOException. On failure the socket
                // is closed, a toast is shown and details are logged.
                socket!!.connect()
            }
            catch (connectException: IOException) {
                try { socket!!.close() } catch (closeException: IOException) { }
                runOnUiThread {
                    Toast.makeText(mContext, R.string.connectionFailed,Toast.LENGTH_LONG).show()
                }
                Log.i("SOCKET: ", "Failed to connect")
                Log.i("UUID: ", uuid.toString())
                Log.i("Device: ", btDevice!!.name)
                Log.i("Address: ", btDevice!!.address)
            }
        }
    }

    /**
     * This disconnects the bluetooth. If returnToActivity is true, this will return the user to the
     * BT device connection screen.
     * It also displays a toast when the socket could not be closed.
     */

    inner class DisconnectBluetooth(val mContext: Context, private val returnToActivity: Boolean) : Thread() {
        override fun run() {
            if (socket!=null) {
                try {
                    socket!!.close()
                }
                catch (ioException: IOException) {
                    Log.i("SOCKET: ", "Could not close socket")
                    runOnUiThread {
                        Toast.makeText(mContext, getString(R.string.socketNotClosed),Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // View visibility must change on the UI thread, so conStat is posted there after the
            // close.
            runOnUiThread {
                conStat(socket!!)
            }
            // When true, the user is sent back to MainActivity after the close.
            if (returnToActivity) {
                val intent = Intent(mContext, MainActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * This reads data from the bluetooth socket
     */

    inner class ReadBluetooth(val mContext: Context, val uuid: UUID) : Thread() {
        private val inBuffer = ByteArray(4096)

        override fun run() {
            val inStream = socket!!.inputStream
            var byteCounter = 0
            // fromByte and toByte are used to find the correct, new breakpoints in the incoming buffer as determined by findFrame
            var fromByte = 0
            var toByte = 0
            // frameSet will contain the return from the findFrame function
            var frameSet:Set<Int>
            // Holds the most recently validated packet
            var tmpBufferArray:ByteArray = byteArrayOf()

            var id = 0

            while (shouldRead.get()) {
                val bytesRead = try {
                    inStream.read(inBuffer)
                } catch (readException: IOException) {
                    Log.d("IN_STREAM: ", "input stream disconnected")
                    runOnUiThread {
                        Toast.makeText(mContext, R.string.lostConnection, Toast.LENGTH_LONG).show()
                        findViewById<ImageButton>(R.id.connectButton).visibility = View.VISIBLE
                        findViewById<ImageButton>(R.id.disconnectButton).visibility = View.INVISIBLE
                        ReadBluetooth(mContext, uuid).interrupt()   //stop reading
                    }
                    // A read failure posts the paused notification and ends this thread;
                    // shouldRead is left true.
                    notify(mContext, true, false, data.size)
                    return
                }
                // Called on every read, so the progress notification tracks data.size as packets
                // arrive.
                notify(mContext,false, false, data.size)
                if (bytesRead != -1) {
                    // Only counts successful reads. -1 means end of stream.
                    byteCounter += 1
                }

                /**
                 * This is the findFrame parsing section. toByte is set 28 bytes past fromByte and
                 * findFrame checks that window. If findFrame returns "valid data," fromByte
                 * moves past the packet; repeat until the end of the input buffer has been reached.
                 */

                do {
                    // The window runs from fromByte to fromByte+28 inclusive, which is the 29
                    // bytes findFrame indexes up to. For example, fromByte 0 scans bytes 0..28.
                    toByte = fromByte + 28
                    frameSet = findFrame(inBuffer.copyOfRange(fromByte, toByte + 1))

                    // If the findFrame function reads good data...
                    if (frameSet.elementAt(0) == -100) {
                        // Copy the good data...
                        tmpBufferArray = inBuffer.copyOfRange(
                            frameSet.elementAt(1) + fromByte,
                            frameSet.elementAt(2) + fromByte + 1
                        )
                        // Find the ID of the incoming data packet...
                        id = byteToUInt(tmpBufferArray[idMSBindex])*256 + byteToUInt(tmpBufferArray[idLSBindex])
                        // Check the new data packet's ID...
                        if ((id < msgCheck.size - 1) && (id >= 55) && (id <= 214)) {
                            // The add happens on the UI thread, so data.size read later on this
                            // thread may not yet count this packet. It takes this packet and its
                            // ID as they are now, not as the scan has moved them on by then.
                            val packet = tmpBufferArray
                            val packetId = id
                            runOnUiThread {
                                // msgCheck marks each ID once, so a repeated frame for the same ID
                                // is not stored twice.
                                if (!msgCheck[packetId]) { // If the bool in msgCheck at that 'id' is false...
                                    msgCheck[packetId] = true
                                    data.add(packet) // Add the data...
                                }
                            }
                            // Try to delete some used bytes from the incoming buffer
                            if (data.size < 160) {
                                inBuffer.dropWhile { it in (fromByte..toByte) }
                            }
                        }
                        // On a good frame, fromByte moves forward by end-begin+1, which is always
                        // 15.
                        fromByte += (frameSet.elementAt(2) - frameSet.elementAt(1) + 1)
                    }
                    else if ((frameSet.elementAt(0) == -10) or (frameSet.elementAt(0) == 0)) {
                        // With no valid frame, fromByte skips 15 bytes and the next 29-byte window
                        // is tried.
                        fromByte += 15
                    }

                    // 160 stored packets is the complete set for IDs 55..214.
                    if (data.size == 160) {
                        val noteManager =  mContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        noteManager.cancelAll()
                        notify(mContext, paused = false, complete = true, progress = 0)

                        runOnUiThread {
                            findViewById<TextView>(R.id.msgSize).text =
                                data.size.toString() + "/160"
                            findViewById<ImageButton>(R.id.exportButton).visibility = View.VISIBLE
                            findViewById<ImageButton>(R.id.disconnectButton).visibility = View.INVISIBLE
                            findViewById<ProgressBar>(R.id.progressBar).progressDrawable.setColorFilter(
                                ContextCompat.getColor(mContext, R.color.colorComplete),
                                PorterDuff.Mode.SRC_IN
                            )
                        }
                        // Clearing shouldRead ends the outer read loop and unlocks the export
                        // button. The socket is no longer needed, so it is closed.
                        shouldRead.set(false)
                        DisconnectBluetooth(mContext, false).start()
                        break
                    }
                    else {
                        runOnUiThread {
                        findViewById<TextView>(R.id.msgSize).text =
                            data.size.toString() + "/160..."
                        findViewById<ImageButton>(R.id.exportButton).visibility = View.INVISIBLE
                        // This isn't a good way to do this...
                        findViewById<ProgressBar>(R.id.progressBar).progress = ((data.size.toFloat()/160)*100.0).toInt()
                        }
                    }

                    // If the last validated frame is all zero bytes, scanning restarts from the
                    // start of the buffer. Before any frame is validated there is none to check.
                    if (tmpBufferArray.isNotEmpty() && tmpBufferArray.all { it == 0.toByte() }) {
                            fromByte = 0
                    }

                }
                // The loop stops before toByte+1 can pass the 4096-byte buffer. 4096-29 = 4067 is
                // the last bound checked.
                while (toByte < inBuffer.size - 29)
                // The next read fills inBuffer from index 0 again, so scanning restarts at the
                // beginning.
                if (toByte > inBuffer.size - 29) {
                    fromByte = 0
                }

                // TODO: this line is below the while loop but may need to be in it...
                runOnUiThread {
                    findViewById<ListView>(R.id.dataList).adapter =
                        DataListAdapter(mContext, data)
                    findViewById<ListView>(R.id.dataList).visibility =
                        View.VISIBLE
                }

            }
        }
    }
}
