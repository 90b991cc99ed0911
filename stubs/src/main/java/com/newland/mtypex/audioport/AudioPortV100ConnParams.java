/* Stand-in for the Newland ME SDK's AudioPortV100ConnParams: a reader on the headset jack. */
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;

public class AudioPortV100ConnParams implements DeviceConnParams {
}
