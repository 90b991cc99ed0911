/*
 * Stand-in for the Landi M35 SDK's obfuscated callback holder com.landicorp.b.a.e: the listener
 * interfaces that the app passes to the reader (com.landicorp.a.a.a.a_2). Each ends in a() or a(result)
 * on success and a(code, message) on failure, as the app's anonymous classes implement them.
 */
package com.landicorp.b.a;

import com.landicorp.device.command.m;

public class e {
    /** Done, no result (closing the link). */
    public interface u {
        void a();
    }

    /** Success or failure, no result. */
    public interface Done {
        void a();

        void a(int code, String message);
    }

    /** User data written. */
    public interface cv extends Done {
    }

    /** MAC key loaded. */
    public interface bm extends Done {
    }

    /** Master key loaded. */
    public interface bn extends Done {
    }

    /** PIN key loaded. */
    public interface bo extends Done {
    }

    /** Public key added. */
    public interface g extends Done {
    }

    /** Public keys cleared. */
    public interface q extends Done {
    }

    /** AID added. */
    public interface d extends Done {
    }

    /** AIDs cleared. */
    public interface p extends Done {
    }

    /** Firmware update mode entered. */
    public interface an extends Done {
    }

    /** A text read from the reader (user data, serial number). */
    public interface bh {
        void a(String data);

        void a(int code, String message);
    }

    /** A MAC (8 ASCII characters). */
    public interface l {
        void a(byte[] mac);

        void a(int code, String message);
    }

    /** The reader's description. */
    public interface at {
        void a(m info);

        void a(int code, String message);
    }

    /** The link opened (a) or failed (b). */
    public interface bt {
        void a();

        void b();
    }

    /** A card was found: "MAGNETIC_CARD" or "IC_CARD". */
    public interface WaitCard {
        void onCard(String cardType);

        void a(int code, String message);
    }

    /** A magnetic card's tracks: PAN, track 2 ("=" separator), expiry YYMM. */
    public interface Tracks {
        void onTracks(String pan, String track2, String expiry);

        void a(int code, String message);
    }

    /** An IC card read through the EMV start: PAN, track 2, expiry, PAN sequence number, field 55 TLV. */
    public interface Emv {
        void onEmv(String pan, String track2, String expiry, String panSerial, byte[] icData);

        void a(int code, String message);
    }

    /** The PIN typed on the reader's keypad, as a PIN block under the PIN key (empty when none typed). */
    public interface Pin {
        void onPin(byte[] pinBlock);

        void a(int code, String message);
    }
}
