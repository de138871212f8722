/*
 * Stand-in for React Native's ReactApplicationContext. The JavaScript side can't run on a JVM, so
 * what the host would hand to JavaScript is kept here in order, and logged: each emitted event's
 * name and data. Activities started through it reach Android, as in the host.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    /** Every event sent to JavaScript, as (name, data), in the order sent. */
    public final List<Map.Entry<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        Log.i("ReactNativeJS", eventName + " " + data);
        emittedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(emitter);
    }
}
