package com.pili.pldroid.player;
// Stand-in for the PLDroidPlayer SDK's AVOptions: named integer and string options of a player.

import java.util.HashMap;
import java.util.Map;

public class AVOptions {

    private final Map<String, Object> mOptions = new HashMap<>();

    public void setInteger(String name, int value) {
        mOptions.put(name, value);
    }

    public void setString(String name, String value) {
        mOptions.put(name, value);
    }

    public int getInteger(String name, int defaultValue) {
        Object value = mOptions.get(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
