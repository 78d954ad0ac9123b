/*
 * Drives a Bluetooth LE link from scan to ready connection, carries byte packets over it, and
 * reports results to native code through the three native notify methods. connect() starts a scan,
 * and WirelessScanForwarder passes each result to onScanDevice(). That method matches the
 * advertised name and lets native code verify the UID before calling connectGatt. Setup then runs
 * through GATT callbacks in a fixed chain: service discovery, enabling notifications on the read
 * characteristic, then an MTU request, and only onMtuChanged() reports success. write() blocks its
 * caller on _writeCompletion until onCharacteristicWrite() or disconnect() wakes it, while
 * onCharacteristicChanged() rebuilds length-prefixed packets in _readBuffer.
 */
package com.velnelin.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The same object is handed to connectGatt, so it receives every GATT event for the link, while
 * scan events reach it through WirelessScanForwarder.
 */
public class Wireless extends BluetoothGattCallback
{
    /**
     * Compared with equals against the advertised name, so matching is exact and case-sensitive,
     * and a device with no name never matches.
     */
    static final String DeviceName = "XMMANAGE";
    /**
     * UID bytes are taken from scan record offset 36, so verifyPairing needs at least 36 + 6 = 42
     * bytes.
     */
    static final int DeviceUIDLength = 6;

    /**
     * Descriptor on the read characteristic that is set to ENABLE_NOTIFICATION_VALUE during setup.
     */
    static final UUID ReadConfigDescriptorUUID  = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID ServiceUUID               = UUID.fromString("B7AF0000-11D7-4D47-94EA-C7E255720093");
    static final UUID WriteAttributeUUID        = UUID.fromString("B7AF0001-11D7-4D47-94EA-C7E255720093");
    static final UUID ReadAttributeUUID         = UUID.fromString("B7AF0002-11D7-4D47-94EA-C7E255720093");

    /**
     * The activity argument is cast to Activity, so any other object throws ClassCastException
     * here. The constructing thread's id is stored so logStatus can tag lines that come from
     * callback threads.
     */
    public Wireless (Object activity, int osVersion)
    {
        _mainThreadID = Thread.currentThread().getId();
        logStatus("Wireless Transport [A" + osVersion + "]");
        _osVersion = osVersion;
        _scanCallback = new WirelessScanForwarder(this);
        _activity = (Activity)activity;
        _lastError = "";
        _name = "";
        _readBuffer.reset();
    }

    /**
     * Returns at once. The outcome arrives later through notifyConnectComplete: from here on an
     * early failure, or from the scan and GATT callbacks otherwise.
     */
    void connect ()
    {
        try
        {
            logStatus("Attempting Connect ...");

            // Older Android versions need Location Services on to find BLE devices
            if (_osVersion <= 11 && Settings.Secure.getInt(_activity.getContentResolver(), Settings.Secure.LOCATION_MODE) == 0)
            {
                logError("Your Location Services are currently off but must be turned on for Manager to be able to find XIM MATRIX (a Bluetooth LE device).\n\nThis is a requirement of Android and Manager never reads or uses your location.\n\nYou can turn your Location back off after you connect.");

                notifyConnectComplete(false);

                return;
            }

            // Kept in a field because onScanDevice, onScanFailed and disconnect all use it to stop
            // the scan.
            _adapter = BluetoothAdapter.getDefaultAdapter();

            if (_adapter == null)
            {
                logError("Bluetooth adapter could not be found.");

                notifyConnectComplete(false);

                return;
            }

            logStatus("Bluetooth Adapter: " + _adapter.getName());

            if (_adapter.isEnabled() == false)
            {
                logError("Bluetooth adapter is not turned on.");

                notifyConnectComplete(false);

                return;
            }

            // Results arrive through onScanDevice() / onScanFailed()
            logStatus("Start Scan");

            // Any exception here, including the settings lookup failing, is caught below and
            // reported as a failed connect.
            _adapter.getBluetoothLeScanner().startScan(_scanCallback);
        }
        catch (Exception ex)
        {
            logError("Connect failure (" + ex.getMessage() + ")");

            notifyConnectComplete(false);
        }
    }

    /**
     * Runs for every scan result. Non-matching devices return quietly, so the scan keeps going
     * until a device passes both checks.
     */
    public void onScanDevice (BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        if (DeviceName.equals(device.getName()) == false)
        {
            return;
        }
        
        // Confirm Wireless pairing
        if (verifyPairing(scanRecord) == false)
        {
            return;
        }
        
        // Stop scan and connect
        _adapter.getBluetoothLeScanner().stopScan(_scanCallback);
        
        logStatus("Try Connect");
        
        // The gatt is kept at once, so that disconnect() closes it and reports the connect failed
        _connecting = true;
        // Passing false for autoConnect asks for a direct connection, whose result arrives in
        // onConnectionStateChange.
        _server = device.connectGatt(_activity, false /* autoConnect */, this);
    }

    /**
     * The error code only goes to the status log. _lastError gets the generic scan failure text.
     */
    public void onScanFailed(int errorCode)
    {
        logStatus("Scan Failed: " + errorCode);
        
        _adapter.getBluetoothLeScanner().stopScan(_scanCallback);
        
        logError("Connect failure (Device Scan Failed)");
        
        notifyConnectComplete(false);
    }

    @Override
    public void onConnectionStateChange (BluetoothGatt gatt, int status, int newState)
    {
        logStatus("Connection State Change (Status: " + status + ") (State: " + newState + ")");
        
        if (newState == BluetoothProfile.STATE_CONNECTED)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                logStatus("Connected Notification");
                logStatus("Start Service Discovery");
                
                // A false return means discovery never started, so onServicesDiscovered will not
                // run and the link is torn down here instead.
                if (gatt.discoverServices() == false)
                {
                    logError("Connect failure (Service Discovery Failed)");

                    disconnect();
                }
            }
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED)
        {
            // A disconnect from either side clears all state through disconnect(), which also
            // reports a connect still under way as failed. A connected state with a non-success
            // status is only logged.
            logStatus("Disconnection Notification");
            
            // _connecting stays true from onScanDevice until onMtuChanged succeeds, so this error
            // is logged only for a drop during setup.
            if (_connecting)
            {
                logError("Connect failure (Connection Lost)");
            }
            
            disconnect();
        }
    }

    /**
     * Setup continues only if the service, both characteristics and a queued descriptor write are
     * all present. Every other path falls through to the failure report at the end.
     */
    @Override
    public void onServicesDiscovered (BluetoothGatt gatt, int status)
    {
        logStatus("Services Discovery Complete (Services: " + gatt.getServices().size() + ") (Status: " + status + ")");

        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            BluetoothGattService service = gatt.getService(ServiceUUID);

            if (service != null)
            {
                BluetoothGattCharacteristic readAttribute = service.getCharacteristic(ReadAttributeUUID);
                BluetoothGattCharacteristic writeAttribute = service.getCharacteristic(WriteAttributeUUID);

                if ((readAttribute != null) && (writeAttribute != null))
                {
                    logStatus("Service Verified");
                    
                    // _server has held this gatt since connectGatt, so isConnected() is true
                    // before the descriptor write and MTU steps finish and before the connection
                    // is reported.
                    _server = gatt;
                    
                    // Writes sent by write() go out without asking the device for a response.
                    writeAttribute.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    // Turns on local delivery to onCharacteristicChanged. The descriptor write
                    // below asks the device to send notifications.
                    _server.setCharacteristicNotification(readAttribute, true);

                    BluetoothGattDescriptor configDescriptor = readAttribute.getDescriptor(ReadConfigDescriptorUUID);

                    configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                    // The result arrives in onDescriptorWrite, which carries setup forward, so
                    // returning here skips the failure path.
                    if (_server.writeDescriptor(configDescriptor))
                    {
                        return;
                    }
                }
            }
        }

        logError("Connect failure (Service Verification Failed)");

        disconnect();
    }

    @Override
    public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        logStatus("Read Notification Descriptor Write Complete (Status: " + status + ")");

        // The UUID check ensures only the notification descriptor's completion moves setup to the
        // MTU step.
        if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(ReadConfigDescriptorUUID))
        {
            logStatus("Request MTU");
            
            // 512 is only requested. The size granted is reported to onMtuChanged, where it is
            // logged but not stored.
            if (gatt.requestMtu(512))
            {
                return;
            }
        }

        logError("Connect failure (Notification Setup Failed)");

        disconnect();
    }

    @Override
    public void onMtuChanged (BluetoothGatt gatt, int mtu, int status)
    {
        logStatus("MTU Request Complete (MTU: " + mtu + ") (Status: " + status + ")");
        
        // A failed MTU status aborts the whole connection rather than continuing with the default
        // size.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            logStatus("Connection Complete");

            _name = "XIMM WIRELESS: Server=" + _server.getDevice().getAddress();
            
            _connecting = false;
            notifyConnectComplete(true);
        }
        else
        {
            logError("Connect failure (MTU Request Failed)");

            disconnect();
        }
    }

    /**
     * Sends the first bytesToWrite bytes and blocks until the write completes. The caller must not
     * be the thread that delivers onCharacteristicWrite, or the wait below never ends.
     */
    boolean write (byte []buffer, int bytesToWrite)
    {
        try
        {
            // Connected ?
            if (isConnected() == false)
            {
                logError("Write failure (lost connection)");
                
                return false;
            }

            // Service and characteristic ?
            BluetoothGattService service = _server.getService(ServiceUUID);
            
            if (service == null)
            {
                logError("Write failure (service unavailable)");
                
                return false;
            }
            
            BluetoothGattCharacteristic writeCharacteristic = service.getCharacteristic(WriteAttributeUUID);

            if (writeCharacteristic == null)
            {
                logError("Write failure (write characteristic unavailable)");
                
                return false;
            }
            
            // Write command
            byte[] writeBuffer = new byte [bytesToWrite];
            
            // With a 20-byte buffer and bytesToWrite 5, bytes 0 to 4 are sent. A count above
            // buffer.length or below zero throws, is caught below, and returns false.
            System.arraycopy(buffer, 0, writeBuffer, 0, bytesToWrite);
            
            if (writeCharacteristic.setValue(writeBuffer) == false)
            {
                logError("Write failure (write characteristic value set error)");
                
                return false;
            }
            
            // writeCharacteristic is issued while this monitor is held. The callback, or
            // disconnect(), cannot reach notify() until wait() releases the monitor, so its signal
            // cannot be lost. Only the callback sets _writeStatus, so a disconnect leaves a failure.
            synchronized (_writeCompletion)
            {
                // Reset for each write so that a success left by the previous write is never read
                // after this one.
                _writeStatus = BluetoothGatt.GATT_FAILURE;

                if (_server.writeCharacteristic(writeCharacteristic) == false)
                {
                    logError("Write failure (write characterictic failure)");
                    
                    return false;
                }
                
                // Pause here and wait for onCharacteristicWrite() callback
                _writeCompletion.wait();

                // Any wake-up other than the write callback, such as one from disconnect(), finds
                // the failure value set above.
                if (_writeStatus != BluetoothGatt.GATT_SUCCESS)
                {
                    logError("Write failure (write characteristic status " + _writeStatus + ")");

                    return false;
                }
            }
            
            return true;
        }
        catch (Exception ex)
        {
            logError("Write failure (" + ex.getMessage() + ")");
            
            return false;
        }
    }

    @Override
    public void onCharacteristicWrite (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        // Only completions for the write characteristic wake write(). notify() wakes a single
        // waiter, which matches one write in flight at a time.
        if (characteristic.getUuid().compareTo(WriteAttributeUUID) == 0)
        {
            synchronized (_writeCompletion)
            {
                // Resume write() code, which fails on a non-success status
                _writeStatus = status;
                _writeCompletion.notify();
            }
        }
    }

    @Override
    public void onCharacteristicChanged (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Notifications may split a packet, so each fragment is appended to _readBuffer until the
        // whole packet has arrived.
        if (characteristic.getUuid().compareTo(ReadAttributeUUID) == 0)
        {
            byte [] buffer = characteristic.getValue();
            
            _readBuffer.write(buffer, 0, buffer.length);

            if (_readBuffer.size() > 2)
            {
                // First two bytes hold the packet length (little endian)
                byte [] fullBuffer = _readBuffer.toByteArray();
                
                int packetLength1 = fullBuffer[0] & 0xFF;
                int packetLength2 = fullBuffer[1] & 0xFF;
                // For example, header bytes 0x2C 0x01 give (0x01 << 8) | 0x2C = 300, so delivery
                // waits until the buffer holds 302 bytes.
                int packetLength = (packetLength2 << 8) | packetLength1;
                
                if ((fullBuffer.length - 2) == packetLength)
                {
                    byte [] result = new byte [packetLength];
                    
                    System.arraycopy(fullBuffer, 2, result, 0, packetLength);
                    
                    // Native code receives only the payload, without the two-byte prefix. The
                    // reset that follows lets the next notification start a new packet.
                    notifyReadComplete(result);
                    
                    _readBuffer.reset();
                }
            }
        }
    }

    /**
     * Only a null check on _server, which is set at connectGatt and cleared by disconnect().
     */
    boolean isConnected ()
    {
        return (_server != null);
    }

    /**
     * Called both from failing callbacks and directly. Teardown exceptions are swallowed so the
     * state below is cleared whatever happens, and a second call finds nothing left to close.
     */
    void disconnect ()
    {
        logStatus("Disconnect");
        
        try
        {
            // Stop Scan
            if (_adapter != null)
            {
                _adapter.getBluetoothLeScanner().stopScan(_scanCallback);
            }
            
            // Disconnect ...
            if (_server != null)
            {
                _server.disconnect();
                _server.close();
            }
        }
        catch (Exception ex)
        {
            // Ignore ...
        }
        
        // Cleared outside the try so the reset happens even when stopping the scan or closing the
        // gatt threw.
        _server = null;
        _adapter = null;
        _readBuffer.reset();

        synchronized (_writeCompletion)
        {
            // Resume a write() still waiting for onCharacteristicWrite(); it fails
            _writeCompletion.notify();
        }

        // The flag is cleared before reporting, so each connect attempt reports failure at most
        // once even if disconnect() runs again.
        if (_connecting)
        {
            _connecting = false;
            notifyConnectComplete(false);
        }
    }

    /**
     * Reads fixed offsets in the raw scan record: byte 35 is the pairing flag and bytes 36 to 41
     * are the UID. A 41-byte record, or the empty array the forwarder sends for a missing record,
     * is rejected.
     */
    boolean verifyPairing (byte []scanRecord)
    {
        if (scanRecord.length < 36 + DeviceUIDLength)
        {
            return false;
        }

        // Parse device UID
        byte [] uid = Arrays.copyOfRange(scanRecord, 36, 36 + DeviceUIDLength);

        // Parse pairing requested
        boolean pairingRequested = (scanRecord[35] != 0);

        if (pairingRequested)
        {
            logStatus("Device requesting pairing: " + dumpArray(uid));
        }

        // Let native code verify the UID
        return notifyVerifyPairing("Wireless", uid, pairingRequested);
    }

    /**
     * Empty until onMtuChanged sets it, and disconnect() does not clear it.
     */
    String name () { return _name; }
    /**
     * Holds the most recent logError message. Only the constructor clears it.
     */
    String getLastError () { return _lastError; }

    /**
     * Lines from threads other than the constructing one get a zero-padded id prefix; thread 7,
     * for example, gives "[007] ".
     */
    void logStatus (String status)
    {
        StringBuilder sb = new StringBuilder();
        
        long currentThreadID = Thread.currentThread().getId();
        
        if (currentThreadID != _mainThreadID)
        {
            sb.append(String.format("[%03d] ", currentThreadID));
        }

        sb.append(status);
        
        Log.d("XIMBT", sb.toString());
    }

    /**
     * Unlike logStatus it adds no thread prefix, and it overwrites _lastError each time.
     */
    void logError (String status)
    {
        _lastError = status;
        
        Log.d("XIMBT", status);
    }

    /**
     * Formats the byte count, then each byte as two hex digits with a trailing space; bytes 0x0A
     * and 0xFF with size 2 give "[2]:0A FF ". size must not exceed bytes.length.
     */
    String dumpArray (byte [] bytes, int size)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("[");
        sb.append(size);
        sb.append("]:");

        for (int i = 0; i < size; i ++)
        {
            sb.append(String.format("%02X ", bytes[i]));
        }
        
        return sb.toString();
    }

    String dumpArray (byte [] bytes)
    {
        return dumpArray(bytes, bytes.length);
    }

    /**
     * The verify hook's boolean decides whether onScanDevice goes on to connect.
     */
    private native void notifyConnectComplete (boolean status);
    private native void notifyReadComplete (byte [] buffer);
    private native boolean notifyVerifyPairing (String source, byte [] uid, boolean inPairingProcess);

    Activity _activity;
    ScanCallback _scanCallback;
    int _osVersion;
    BluetoothAdapter _adapter;
    /**
     * Non-null from connectGatt until disconnect(), and doubles as the connected flag.
     */
    BluetoothGatt _server;
    /**
     * Holds a partial packet across notifications until its length prefix is satisfied.
     */
    ByteArrayOutputStream _readBuffer = new ByteArrayOutputStream();
    /**
     * Monitor shared by write(), onCharacteristicWrite() and disconnect(), which guard both the
     * wait and _writeStatus with it.
     */
    Object _writeCompletion = new Object();
    int _writeStatus;
    boolean _connecting;
    String _lastError;
    String _name;
    long _mainThreadID;
    
    byte []_bonded;
    int _connectionAttempts;
}
