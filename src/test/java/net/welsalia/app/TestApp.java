package net.welsalia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import net.welsalia.stubs.FolderProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity launched as the launcher does, with the page's side of its bridge. */
final class TestApp {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    /** Each event the page received, as "Plugin.name {json}". */
    final List<String> events = new ArrayList<>();
    /** The phone's documents provider, whose tree the folder picker hands back. */
    final FolderProvider phone =
            Robolectric.buildContentProvider(FolderProvider.class).create(FolderProvider.AUTHORITY).get();

    TestApp() {
        this(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    TestApp(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        bridge.setListener((kind, target, payload) -> {
            if (kind.equals("event")) {
                synchronized (events) {
                    events.add(target + " " + payload);
                }
            }
        });
    }

    /** Sends a call without waiting for it. */
    PluginCall send(String target, String json) {
        int dot = target.indexOf('.');
        try {
            return bridge.call(target.substring(0, dot), target.substring(dot + 1), new JSObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Sends a call and runs the main looper until it settles or a time-out passes. */
    PluginCall call(String target, String json) throws Exception {
        PluginCall c = send(target, json);
        long end = System.currentTimeMillis() + 120_000;
        while (!c.isSettled() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            c.await(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    List<String> events(String prefix) {
        List<String> out = new ArrayList<>();
        synchronized (events) {
            for (String e : events) if (e.startsWith(prefix + " ")) out.add(e.substring(prefix.length() + 1));
        }
        return out;
    }
}
