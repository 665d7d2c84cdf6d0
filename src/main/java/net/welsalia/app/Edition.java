/*
 * The agent edition's own plugins, registered on the activity before its bridge is built.
 */
package net.welsalia.app;

import com.getcapacitor.BridgeActivity;

final class Edition {
    private Edition() {}

    static void register(BridgeActivity activity) {
        activity.registerPlugin(PhoneFilesPlugin.class);
        activity.registerPlugin(AssistPlugin.class);
    }
}
