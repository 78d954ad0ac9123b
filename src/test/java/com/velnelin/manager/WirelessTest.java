/*
 * Tests Wireless under Robolectric against a simulated WirelessDevice, reading its results from
 * the ShadowWirelessNative queues. setUp grants the Bluetooth permissions and enables the adapter
 * for each test. connected() creates a device that asks for pairing, connects, and asserts a true
 * connect result. The tests cover connecting and refused connections, sending and echoing
 * commands, rebuilding a packet split over several notifications, ending the link from either
 * side, skipping adverts that don't match, and connect errors that are reported without waiting.
 */
package com.velnelin.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.os.Looper;
import android.provider.Settings;

import com.velnelin.stubs.ShadowWirelessNative;
import com.velnelin.stubs.WirelessDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WirelessTest
{
    /**
     * Six bytes that scanRecord places at bytes 36 to 41. Some tests also send them as a command.
     */
    static final byte [] UID = { 1, 2, 3, 4, 5, 6 };

    Activity activity;
    BluetoothAdapter adapter;
    WirelessDevice device;

    @Before
    public void setUp ()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    static ShadowWirelessNative host (Wireless wireless)
    {
        return Shadow.extract(wireless);
    }

    Wireless connect (int osVersion)
    {
        // The OS version goes to Wireless unchanged. Tests pass 11 only for the location-services
        // case, and 15 otherwise.
        Wireless wireless = new Wireless(activity, osVersion);

        // Returns without waiting. The result comes later through host(wireless).
        wireless.connect();

        return wireless;
    }

    Wireless connected () throws Exception
    {
        // Kept in a field so that tests can set faults on the device or drop it.
        device = new WirelessDevice("00:11:22:33:44:55", Wireless.DeviceName, WirelessDevice.scanRecord(true, UID));

        Wireless wireless = connect(15);

        assertEquals(Boolean.TRUE, awaitConnect(wireless));

        return wireless;
    }

    /** Runs the main looper, where the device's side of the connection comes, then waits. */
    static Boolean awaitConnect (Wireless wireless) throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();

        return host(wireless).awaitConnect(5000);
    }

    /** Writes from another thread, so that a write that never ends fails the test. */
    static boolean writeWithin (Wireless wireless, byte [] command) throws Exception
    {
        // get throws a TimeoutException after 5 seconds, which fails the test instead of hanging
        // it.
        return CompletableFuture.supplyAsync(() -> wireless.write(command, command.length)).get(5, TimeUnit.SECONDS);
    }

    @Test
    public void connectsToDeviceAskingForPairing () throws Exception
    {
        Wireless wireless = connected();

        assertTrue(wireless.isConnected());
        assertTrue(wireless.name().endsWith("00:11:22:33:44:55"));

        // A refused connection or a missing service fails the connect and closes the gatt
        for (WirelessDevice.Fault fault : new WirelessDevice.Fault [] { WirelessDevice.Fault.REFUSE_CONNECTION, WirelessDevice.Fault.NO_SERVICE })
        {
            wireless.disconnect();
            device.fail(fault);
            wireless.connect();

            List<BluetoothGatt> gatts = shadowOf(device.device()).getBluetoothGatts();

            // awaitConnect idles the looper, which runs the device's posted refusal or its
            // connection without the service.
            assertEquals(Boolean.FALSE, awaitConnect(wireless));
            assertFalse(wireless.isConnected());
            assertTrue(shadowOf(gatts.get(gatts.size() - 1)).isClosed());
        }
    }

    @Test
    public void writeSendsCommandAndReplyComesBack () throws Exception
    {
        Wireless wireless = connected();

        // The length of 3 limits what is sent, so only [9, 8, 7] is echoed.
        assertTrue(wireless.write(new byte [] { 9, 8, 7, 6 }, 3));
        assertArrayEquals(new byte [] { 9, 8, 7 }, host(wireless).awaitPacket(5000));

        // A failed write, or a link lost while the write waits, fails it at once
        device.fail(WirelessDevice.Fault.FAIL_WRITES);
        assertFalse(writeWithin(wireless, UID));
        device.fail(WirelessDevice.Fault.DROP_ON_WRITE);
        assertFalse(writeWithin(wireless, UID));
        assertFalse(wireless.isConnected());
    }

    @Test
    public void packetsArriveWholeOnceInOrder () throws Exception
    {
        Wireless wireless = connected();
        // With the 2-byte length, the packet is 602 bytes. At the default MTU of 23 it arrives as
        // 31 notifications of at most 20 bytes, fewer if a larger MTU is granted.
        byte [] longCommand = new byte [600];

        Arrays.fill(longCommand, (byte)0x5A);

        assertTrue(wireless.write(longCommand, longCommand.length));
        assertTrue(wireless.write(UID, UID.length));
        assertArrayEquals(longCommand, host(wireless).awaitPacket(5000));
        assertArrayEquals(UID, host(wireless).awaitPacket(5000));
        // No third packet within 200 ms, so neither command was delivered twice.
        assertNull(host(wireless).awaitPacket(200));
    }

    @Test
    public void disconnectByHostOrDeviceEndsConnection () throws Exception
    {
        Wireless wireless = connected();

        wireless.disconnect();
        assertFalse(wireless.isConnected());

        // Not connected: write fails at once
        assertFalse(wireless.write(UID, UID.length));
        assertEquals("Write failure (lost connection)", wireless.getLastError());

        // The device keeps advertising, so the same Wireless can connect again.
        wireless.connect();

        assertEquals(Boolean.TRUE, awaitConnect(wireless));
        // drop reports the disconnection on the test thread, and isConnected is checked straight
        // after it.
        device.drop();
        assertFalse(wireless.isConnected());
    }

    @Test
    public void otherDevicesArePassedOver () throws Exception
    {
        // Cutting the 42-byte record to 41 drops the last UID byte.
        byte [] shortRecord = Arrays.copyOf(WirelessDevice.scanRecord(true, UID), 41);
        WirelessDevice [] devices =
        {
            new WirelessDevice("00:11:22:33:44:01", "OTHER", WirelessDevice.scanRecord(true, UID)),
            new WirelessDevice("00:11:22:33:44:02", Wireless.DeviceName, shortRecord),
            new WirelessDevice("00:11:22:33:44:03", Wireless.DeviceName, WirelessDevice.scanRecord(false, UID)),
        };
        Wireless wireless = connect(15);

        // null, not false: skipped devices produce no connect result at all.
        assertNull(host(wireless).awaitConnect(200));
        assertFalse(wireless.isConnected());

        for (WirelessDevice other : devices)
        {
            // No gatt was opened to any of the three devices.
            assertTrue(shadowOf(other.device()).getBluetoothGatts().isEmpty());
        }
    }

    void assertConnectFails (Wireless wireless, String error) throws Exception
    {
        // A wait of 0 means the false result must already be queued when connect returns.
        assertEquals(Boolean.FALSE, host(wireless).awaitConnect(0));
        assertTrue(wireless.getLastError(), wireless.getLastError().startsWith(error));
    }

    @Test
    public void connectFailuresAreReportedAtOnce () throws Exception
    {
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertConnectFails(connect(11), "Your Location Services are currently off");

        Wireless scanning = connect(15);

        // Fails every scan that is registered, which covers the scan this connect started.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
        {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertConnectFails(scanning, "Connect failure (Device Scan Failed)");

        shadowOf(adapter).setEnabled(false);
        assertConnectFails(connect(15), "Bluetooth adapter is not turned on.");

        // Unlike the other settings, this is a static setting of the adapter shadow.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertConnectFails(connect(15), "Bluetooth adapter could not be found.");
    }
}
