// Stand-in for the app's native side: the JNI code that implements Wireless's three native
// methods. It keeps the connect results and packets for the host code to wait for, and decides
// pairing from the UIDs it has remembered.
package com.velnelin.stubs;

import com.velnelin.manager.Wireless;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(Wireless.class)
public class ShadowWirelessNative
{
    @Implementation
    protected void notifyConnectComplete (boolean status)
    {
        _connectResults.add(status);
    }

    @Implementation
    protected void notifyReadComplete (byte [] buffer)
    {
        _packets.add(buffer.clone());
    }

    @Implementation
    protected synchronized boolean notifyVerifyPairing (String source, byte [] uid, boolean inPairingProcess)
    {
        if (inPairingProcess)
        {
            _pairedUIDs.add(ByteBuffer.wrap(uid.clone()));

            return true;
        }

        return _pairedUIDs.contains(ByteBuffer.wrap(uid));
    }

    /** The next connect result, or null when none comes within the time. */
    public Boolean awaitConnect (long milliseconds) throws InterruptedException
    {
        return _connectResults.poll(milliseconds, TimeUnit.MILLISECONDS);
    }

    /** The next packet, or null when none comes within the time. */
    public byte [] awaitPacket (long milliseconds) throws InterruptedException
    {
        return _packets.poll(milliseconds, TimeUnit.MILLISECONDS);
    }

    final BlockingQueue<Boolean> _connectResults = new LinkedBlockingQueue<>();
    final BlockingQueue<byte []> _packets = new LinkedBlockingQueue<>();
    final Set<ByteBuffer> _pairedUIDs = new HashSet<>();
}
