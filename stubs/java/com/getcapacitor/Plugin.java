// Stand-in for Capacitor's Plugin base class: the members this project's plugins call.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    private Bridge bridge;

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    protected void handleOnNewIntent(Intent intent) {}

    protected void handleOnDestroy() {}

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    String name() {
        return getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        bridge.event(name() + "." + eventName, data, retainUntilConsumed);
    }

    String[] permissionStrings(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }

    public PermissionState getPermissionState(String alias) {
        for (String p : permissionStrings(alias)) {
            if (getContext().checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                // Any permission not granted gives PROMPT here, while Capacitor can also report
                // DENIED after the user has refused.
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        int code = bridge.pend(this, call, callbackName);
        getActivity().requestPermissions(permissionStrings(alias), code);
    }

    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        int code = bridge.pend(this, call, callbackName);
        getActivity().startActivityForResult(intent, code);
    }
}
