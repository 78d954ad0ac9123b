/*
 * Connects to a WirelessDevice advertising under Wireless.DeviceName and sends it the commands
 * given in the commands system property, printing each echoed reply. The setup order matters:
 * permissions and an enabled adapter come before the device starts advertising and before Wireless
 * is built. Results arrive through the ShadowWirelessNative taken from the Wireless object, which
 * queues connect results and packets for this thread to wait on. The link is closed at the end,
 * and its state and any last error are printed.
 */
package com.velnelin.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Looper;

import com.velnelin.stubs.ShadowWirelessNative;
import com.velnelin.stubs.WirelessDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part: the app's native code creates Wireless, connects, writes each command of
 * -Dcommands=HEX,HEX,... and prints each reply, then disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class WirelessExample
{
    @Test
    public void run () throws Exception
    {
        // Sends Robolectric's log output to standard output, alongside the println lines.
        ShadowLog.stream = System.out;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        new WirelessDevice("00:11:22:33:44:55", Wireless.DeviceName, WirelessDevice.scanRecord(true, new byte [] { 1, 2, 3, 4, 5, 6 }));

        Wireless wireless = new Wireless(activity, Integer.parseInt(Build.VERSION.RELEASE));
        ShadowWirelessNative host = Shadow.extract(wireless);

        wireless.connect();
        // The device accepts the connection in a task posted to the main looper, so the looper
        // must be idled here.
        shadowOf(Looper.getMainLooper()).idle();

        // A Boolean, because it is null when no result comes within 5 seconds.
        Boolean connected = host.awaitConnect(5000);

        System.out.println("Connect result: " + connected);

        if (Boolean.TRUE.equals(connected))
        {
            System.out.println("Name: " + wireless.name());

            for (String hex : System.getProperty("commands", "0102030405").split(","))
            {
                byte [] command = hex(hex.trim());

                // A failed write stops the loop, but disconnect below still runs.
                if (wireless.write(command, command.length) == false)
                {
                    break;
                }

                // The device echoes the command as a packet with a two-byte length prefix.
                byte [] reply = host.awaitPacket(5000);

                System.out.println("Reply: " + (reply == null ? "none" : wireless.dumpArray(reply)));
            }
        }

        wireless.disconnect();

        System.out.println("Connected after disconnect: " + wireless.isConnected());

        if (wireless.getLastError().isEmpty() == false)
        {
            System.out.println("Last error: " + wireless.getLastError());
        }
    }

    static byte [] hex (String text)
    {
        // The 01 prefix keeps leading zero bytes, and is then cut off. With an even number of
        // digits, "000A" gives 0x01000A, which is [1, 0, 10], so the result is [0, 10].
        byte [] bytes = new BigInteger("01" + text, 16).toByteArray();

        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }
}
