// Stand-in for Capacitor's Bridge: the plugins of one activity, its WebView, and the page's entry point.
package com.getcapacitor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** Receives what the page would: "resolve"/"reject"/"event", "Plugin.member", and the payload. */
    public interface Listener {
        void message(String kind, String target, String payload);
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<String[]> retained = new ArrayList<>();
    private final Map<Integer, Object[]> pending = new LinkedHashMap<>();
    private Listener listener;
    private int nextCode = 1000;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> c : classes) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.attach(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c, e);
            }
        }
        for (Plugin p : plugins.values()) p.load();
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    /** Opens a URL that the app does not load itself in another app; false when none can. */
    public boolean launchIntent(Uri url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The plugin registered under a @CapacitorPlugin name, or null. */
    public Plugin getPlugin(String name) {
        // Gives the plugin instance itself, where Capacitor's Bridge.getPlugin returns a
        // PluginHandle that wraps the plugin.
        return plugins.get(name);
    }

    public synchronized void setListener(Listener listener) {
        this.listener = listener;
        for (String[] e : retained) listener.message("event", e[0], e[1]);
        retained.clear();
    }

    /** Calls a plugin's @PluginMethod as the page does; the outcome arrives on the call. */
    public PluginCall call(String pluginName, String methodName, JSObject data) {
        PluginCall call = new PluginCall(this, pluginName + "." + methodName, data);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("plugin is not implemented: " + pluginName);
            return call;
        }
        Method method = null;
        for (Method m : plugin.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) method = m;
        }
        if (method == null) {
            call.reject("method is not implemented: " + methodName);
            return call;
        }
        invoke(plugin, method, call);
        return call;
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call, Object... more) {
        Object[] args = new Object[1 + more.length];
        args[0] = call;
        System.arraycopy(more, 0, args, 1, more.length);
        try {
            method.setAccessible(true);
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(e.toString());
        }
    }

    synchronized void send(String kind, String target, String payload) {
        if (listener != null) listener.message(kind, target, payload);
    }

    synchronized void event(String target, JSObject data, boolean retain) {
        if (listener != null) listener.message("event", target, data.toString());
        else if (retain) retained.add(new String[] {target, data.toString()});
    }

    synchronized int pend(Plugin plugin, PluginCall call, String callbackName) {
        pending.put(nextCode, new Object[] {plugin, call, callbackName});
        return nextCode++;
    }

    private synchronized Object[] take(int code) {
        return pending.remove(code);
    }

    private static Method callback(Plugin plugin, String name) {
        for (Class<?> c = plugin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) if (m.getName().equals(name)) return m;
        }
        throw new IllegalStateException("no callback " + name);
    }

    void onPermissionResult(int code) {
        Object[] p = take(code);
        if (p == null) return;
        invoke((Plugin) p[0], callback((Plugin) p[0], (String) p[2]), (PluginCall) p[1]);
    }

    void onActivityResult(int code, int resultCode, Intent data) {
        Object[] p = take(code);
        if (p == null) return;
        invoke((Plugin) p[0], callback((Plugin) p[0], (String) p[2]), (PluginCall) p[1],
                new ActivityResult(resultCode, data));
    }

    void onNewIntent(Intent intent) {
        for (Plugin p : plugins.values()) p.handleOnNewIntent(intent);
    }

    void onDestroy() {
        for (Plugin p : plugins.values()) p.handleOnDestroy();
    }
}
