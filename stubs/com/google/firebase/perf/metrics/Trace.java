// Stand-in for Firebase Performance: a trace that keeps its attributes and logs its duration on stop.
// Not the real library.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Trace {
    private static final String TAG = "Perf-stub";

    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startTime = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startTime < 0) {
            return;
        }
        Log.d(TAG, name + " " + (SystemClock.elapsedRealtime() - startTime) + " ms " + attributes);
        startTime = -1;
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
