/*
 * Three switches, for signature, PIN entry and display, each readable through a public field and
 * written through a matching setter.
 */
package com.landicorp.device.command;

public class ConfigFlags
{
    public boolean useSignature;

    public boolean usePin;

    public boolean useDisplay;

    public void setUseSignature(boolean value)
    {
        useSignature=value;
    }

    public void setUsePin(boolean value)
    {
        usePin = value;
    }

    public void setUseDisplay(boolean value)
    {
        useDisplay = value;
    }
}
