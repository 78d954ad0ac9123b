// Stand-in for the Android Bluetooth stack's side of a GATT connection to WirelessDevice. It is
// Robolectric's ShadowBluetoothGatt, except that, as on Android, write and disconnect results
// come back from another thread (the device's), and the device learns the granted MTU.
package com.velnelin.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowDeviceGatt extends ShadowBluetoothGatt
{
    @Override
    @Implementation
    protected boolean requestMtu (int mtu)
    {
        _device._mtu = mtu;

        return super.requestMtu(mtu);
    }

    @Override
    @Implementation
    protected boolean writeCharacteristic (BluetoothGattCharacteristic characteristic)
    {
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

        if (characteristic.getService() == null || (characteristic.getProperties() & writable) == 0)
        {
            return false;
        }

        byte [] command = characteristic.getValue();

        _device._thread.execute(() ->
        {
            if (_device._fault == WirelessDevice.Fault.DROP_ON_WRITE)
            {
                _device.drop();
            }
            else if (_device._fault == WirelessDevice.Fault.FAIL_WRITES)
            {
                getGattCallback().onCharacteristicWrite(_device._gatt, characteristic, BluetoothGatt.GATT_FAILURE);
            }
            else
            {
                writeIncomingCharacteristic(characteristic);
                _device.reply(command);
            }
        });

        return true;
    }

    /**
     * The disconnection is reported later, from the device's thread, and not at all once close()
     * has come first.
     */
    @Override
    @Implementation
    protected void disconnect ()
    {
        _device._thread.execute(() ->
        {
            synchronized (this)
            {
                notifyDisconnection(_device._device.getAddress());
            }
        });
    }

    @Override
    @Implementation
    protected synchronized void close ()
    {
        super.close();
    }

    WirelessDevice _device;
}
