/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.api.link.LinkType: how a reader is linked.
 */
package com.landicorp.robert.comm.api.link;

public enum LinkType {
    AUDIOJACK, BLUETOOTH
}
