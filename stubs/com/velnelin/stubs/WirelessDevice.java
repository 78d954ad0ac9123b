// Stand-in for the Bluetooth LE device that Wireless connects to. It advertises a scan record
// through Robolectric's ShadowBluetoothLeScanner, accepts the GATT connection through
// ShadowBluetoothDevice, offers its service, echoes each command back as a packet (two-byte
// little-endian length, then the bytes) in notifications of at most MTU - 3 bytes, and can drop
// the connection. ShadowDeviceGatt answers Wireless's GATT calls for it.
package com.velnelin.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class WirelessDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor
{
    static final UUID ServiceUUID = UUID.fromString("B7AF0000-11D7-4D47-94EA-C7E255720093");
    static final UUID WriteUUID   = UUID.fromString("B7AF0001-11D7-4D47-94EA-C7E255720093");
    static final UUID ReadUUID    = UUID.fromString("B7AF0002-11D7-4D47-94EA-C7E255720093");
    static final UUID ConfigUUID  = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    static final UUID GenericAccessUUID = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");

    /**
     * A 42-byte scan record: one manufacturer-specific AD structure whose data ends with the
     * pairing flag (byte 35) and the UID (bytes 36 to 41).
     */
    public static byte [] scanRecord (boolean askPairing, byte [] uid)
    {
        byte [] record = new byte [42];

        record[0] = 41;
        record[1] = (byte)0xFF;
        record[35] = (byte)(askPairing ? 1 : 0);

        System.arraycopy(uid, 0, record, 36, 6);

        return record;
    }

    /** Starts advertising under name with the given scan record. */
    public WirelessDevice (String address, String name, byte [] scanRecord)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        _device = adapter.getRemoteDevice(address);

        shadowOf(_device).setName(name);
        shadowOf(_device).setGattConnectionInterceptor(this);

        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WriteUUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

        _read.addDescriptor(new BluetoothGattDescriptor(ConfigUUID,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

        _service.addCharacteristic(write);
        _service.addCharacteristic(_read);

        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
            new ScanResult(_device, ScanRecord.parseFromBytes(scanRecord), -50, 0));
    }

    public BluetoothDevice device () { return _device; }

    /** What the device does wrong from now on, for tests: nothing by default. */
    public enum Fault { NONE, REFUSE_CONNECTION, NO_SERVICE, FAIL_WRITES, DROP_ON_WRITE }

    public void fail (Fault fault) { _fault = fault; }

    /**
     * Accepts each GATT connection that Wireless opens. As on Android, the connection comes
     * after connectGatt has returned: here when the test runs the main looper.
     */
    @Override
    public void onNewGattConnection (BluetoothGatt gatt)
    {
        ShadowDeviceGatt shadow = Shadow.extract(gatt);

        _gatt = gatt;
        shadow._device = this;
        shadow.addDiscoverableService(_fault == Fault.NO_SERVICE ? new BluetoothGattService(GenericAccessUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY) : _service);
        shadow.allowCharacteristicNotification(_read);

        new Handler(Looper.getMainLooper()).post(() ->
        {
            if (_fault == Fault.REFUSE_CONNECTION)
            {
                shadow.getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
            }
            else
            {
                shadow.notifyConnection(_device.getAddress());
            }
        });
    }

    /** The device ends the connection. */
    public void drop ()
    {
        ShadowDeviceGatt shadow = Shadow.extract(_gatt);

        shadow.notifyDisconnection(_device.getAddress());
    }

    /** Replies to a command with a packet of the same bytes, while notifications are enabled. */
    void reply (byte [] command)
    {
        byte [] config = _read.getDescriptor(ConfigUUID).getValue();

        if (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == false)
        {
            return;
        }

        byte [] packet = new byte [command.length + 2];

        packet[0] = (byte)command.length;
        packet[1] = (byte)(command.length >> 8);

        System.arraycopy(command, 0, packet, 2, command.length);

        ShadowDeviceGatt shadow = Shadow.extract(_gatt);

        for (int offset = 0; offset < packet.length; offset += _mtu - 3)
        {
            byte [] value = Arrays.copyOfRange(packet, offset, Math.min(packet.length, offset + _mtu - 3));

            _read.setValue(value);
            shadow.getGattCallback().onCharacteristicChanged(_gatt, _read, value);
        }
    }

    final BluetoothDevice _device;
    final BluetoothGattService _service = new BluetoothGattService(ServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic _read = new BluetoothGattCharacteristic(ReadUUID,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    final ExecutorService _thread = Executors.newSingleThreadExecutor(runnable ->
    {
        Thread thread = new Thread(runnable, "WirelessDevice");
        thread.setDaemon(true);
        return thread;
    });
    BluetoothGatt _gatt;
    int _mtu = 23;
    Fault _fault = Fault.NONE;
}
