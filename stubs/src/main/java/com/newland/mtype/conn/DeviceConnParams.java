/* Stand-in for the Newland ME SDK's DeviceConnParams: how the reader is reached. */
package com.newland.mtype.conn;

public interface DeviceConnParams {
}
