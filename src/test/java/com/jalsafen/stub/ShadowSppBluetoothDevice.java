/*
 * Stand-in support for runs and tests: a Bluetooth serial (SPP) socket the app opens to a device reaches
 * the ST reader stand-in (StReader), which answers at the byte level on the socket's streams. Each socket
 * is new, so the app can close one and connect again.
 */
package com.jalsafen.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowSppBluetoothDevice extends ShadowBluetoothDevice {
    /**
     * The device behind this shadow; its address keys NAMES and is handed on to StReader.
     */
    @RealObject
    private BluetoothDevice device;

    /** Names of the devices in range by address (the app gets others for the same address from the adapter). */
    private static final java.util.Map<String, String> NAMES = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void setName(String name) {
        super.setName(name);
        // Recorded after the shadow's own name so that sockets made from other objects with this
        // address can find it.
        NAMES.put(device.getAddress(), name);
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket s = Shadow.extract(socket);
        // This object's own name wins; the name recorded for the address is used only when it has
        // none, and name is null when neither exists.
        String name = getName() != null ? getName() : NAMES.get(device.getAddress());
        // The reader gets the sink that receives whatever the app writes to the socket's output
        // stream and the feeder whose bytes the app reads from its input stream;
        // socket::isConnected lets it check whether that socket is still connected.
        StReader.attach(name, device.getAddress(), s.getOutputStreamSink(), s.getInputStreamFeeder(), socket::isConnected);
        return socket;
    }
}
