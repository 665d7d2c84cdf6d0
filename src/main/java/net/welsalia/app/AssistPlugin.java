/*
 * Tracks assist requests to MainActivity in one flag that the JS reads. The flag is set by the
 * launching intent in load and by later intents in handleOnNewIntent, and consume clears it.
 */
package net.welsalia.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes ACTION_ASSIST intents reaching {@link MainActivity} to the JS.
 *
 * Two paths:
 *
 *   - The {@code assist} event fires when the activity receives a new
 *     assist intent (retained for listeners added later).
 *   - {@link #consume} reports whether an assist request is pending,
 *     including one that launched the activity, and clears it.
 */
@CapacitorPlugin(name = "Assist")
public class AssistPlugin extends Plugin {

    /**
     * Stays set until consume reads it, however many assist intents arrive.
     */
    private boolean pending;

    @Override
    public void load() {
        // handleOnNewIntent only sees later intents; capture whether the
        // launching intent was an assist request.
        pending = isAssist(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (!isAssist(intent)) return;
        this.pending = true;
        // The retain flag keeps the event for listeners that attach later.
        notifyListeners("assist", new JSObject(), true);
    }

    /**
     * Read-once accessor: returns the current Assist-pending state and
     * clears it.
     */
    @PluginMethod
    public void consume(PluginCall call) {
        JSObject result = new JSObject();
        result.put("assist", pending);
        // A second consume returns false unless a new assist request arrived in between.
        pending = false;
        call.resolve(result);
    }

    private static boolean isAssist(Intent i) {
        // A null intent or any other action counts as not assist.
        return i != null && Intent.ACTION_ASSIST.equals(i.getAction());
    }
}
