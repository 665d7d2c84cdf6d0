// Stand-in for Capacitor's PluginCall: one call from the page, with its JSON data and its outcome.
package com.getcapacitor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PluginCall {
    private final Bridge bridge;
    private final String target;
    private final JSObject data;
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile boolean keepAlive;
    private volatile JSObject result;
    private volatile String error;

    PluginCall(Bridge bridge, String target, JSObject data) {
        this.bridge = bridge;
        this.target = target;
        this.data = data == null ? new JSObject() : data;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        // Any number is cut to an int here, so 2.5 gives 2, while Capacitor returns the default
        // unless the value is already an Integer.
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public JSArray getArray(String key) {
        Object v = data.opt(key);
        if (!(v instanceof org.json.JSONArray)) return null;
        try {
            return new JSArray(v.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject value) {
        result = value;
        bridge.send("resolve", target, value.toString());
        settled.countDown();
    }

    public void reject(String message) {
        error = message;
        bridge.send("reject", target, message);
        settled.countDown();
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void release(Bridge bridge) {
        // The bridge argument is ignored here, while Capacitor's release also has the bridge drop
        // the call.
        keepAlive = false;
    }

    /** Waits for the call to settle; true if it did within the time. */
    public boolean await(long millis) throws InterruptedException {
        return settled.await(millis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    /** The data of the last resolve, or null. */
    public JSObject result() {
        return result;
    }

    /** The message of the last reject, or null. */
    public String error() {
        return error;
    }
}
