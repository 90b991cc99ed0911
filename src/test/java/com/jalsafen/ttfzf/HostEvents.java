package com.jalsafen.ttfzf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * What the phone's surroundings do, for the start driver and tests: a Bluetooth reader that is switched on
 * nearby (a discovery the app starts finds it) and a reader plugged into the audio jack.
 * <pre>
 *   bt NAME ADDRESS   a Bluetooth device with this name in range
 *   plug / unplug     a reader (with microphone line) in the headset jack, or pulled out
 * </pre>
 */
final class HostEvents {
    private final List<BluetoothDevice> inRange = new ArrayList<>();
    private final List<BluetoothDevice> announced = new ArrayList<>();

    /** Handles the step, or returns false when it is not one of these. */
    boolean step(String[] w) {
        switch (w[0]) {
            case "bt": {
                BluetoothDevice d = ShadowBluetoothDevice.newInstance(w.length > 2 ? w[2] : "00:11:22:33:44:55");
                Shadows.shadowOf(d).setName(w[1]);
                inRange.add(d);
                return true;
            }
            case "plug":
            case "unplug": {
                boolean in = "plug".equals(w[0]);
                Intent i = new Intent(Intent.ACTION_HEADSET_PLUG);
                i.putExtra("state", in ? 1 : 0);
                i.putExtra("microphone", in ? 1 : 0);
                i.putExtra("name", "Headset");
                RuntimeEnvironment.getApplication().sendStickyBroadcast(i);
                return true;
            }
            default:
                return false;
        }
    }

    /** While the app discovers, each device in range is found once; a new discovery finds them again. */
    void tick() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isDiscovering()) {
            announced.clear();
            return;
        }
        for (BluetoothDevice d : inRange) {
            if (!announced.contains(d)) {
                announced.add(d);
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
        }
    }
}
