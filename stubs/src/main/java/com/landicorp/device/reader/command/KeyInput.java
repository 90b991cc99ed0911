/*
 * Stand-in for the Landi SDK's com.landicorp.device.reader.command.KeyInput: which key the user pressed.
 */
package com.landicorp.device.reader.command;

public class KeyInput {
    private boolean confirmed;
    private boolean cancelled;
    private boolean otherKey;

    public void setConfirmed(boolean v) {
        confirmed = v;
    }

    public void setCancelled(boolean v) {
        cancelled = v;
    }

    public void setOtherKey(boolean v) {
        otherKey = v;
    }
}
