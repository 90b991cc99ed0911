/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.config.DeviceConfig: a stored link configuration.
 */
package com.landicorp.robert.comm.config;

public class DeviceConfig {
}
