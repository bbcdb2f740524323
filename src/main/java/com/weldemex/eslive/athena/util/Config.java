package com.weldemex.eslive.athena.util;

import android.os.Environment;

public class Config {

    /**
     * Where the player caches a recorded (not live) stream.
     */
    public static final String DEFAULT_CACHE_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/eslive/cache";
}
