/*
 * Stand-in for the Landi SDK's com.landicorp.robert.comm.config.ConfigStore: named configurations.
 */
package com.landicorp.robert.comm.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigStore<T> {
    private final String name;
    private final List<T> items = new ArrayList<T>();

    public ConfigStore(String name) {
        this.name = name;
    }
}
