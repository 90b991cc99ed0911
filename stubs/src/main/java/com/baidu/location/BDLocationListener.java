/*
 * Stand-in for the Baidu location SDK's BDLocationListener: told of each fix that LocationClient gets.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
