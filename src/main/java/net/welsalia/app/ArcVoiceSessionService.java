/*
 * Turns each voice-interaction session into a single ACTION_ASSIST launch of MainActivity, where
 * AssistPlugin picks it up, and then hides the session.
 */
package net.welsalia.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

/**
 * Companion to {@link ArcVoiceService}. Each new session forwards the
 * assist request to {@link MainActivity}.
 */
public class ArcVoiceSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        // Every request gets a fresh Session with no carried state.
        return new Session(this);
    }

    /**
     * Single-shot forward: {@code onShow} fires ACTION_ASSIST at
     * {@link MainActivity}, then {@code hide()} drops the session.
     */
    static final class Session extends VoiceInteractionSession {
        Session(Context context) {
            super(context);
        }

        @Override
        public void onShow(Bundle args, int showFlags) {
            super.onShow(args, showFlags);
            // The explicit class means only MainActivity receives the assist action.
            final Intent intent = new Intent(getContext(), MainActivity.class)
                    .setAction(Intent.ACTION_ASSIST);
            try {
                startAssistantActivity(intent);
            } catch (RuntimeException ignored) {
                // The session is hidden below either way.
            }
            // Hiding right away leaves no session UI behind the launched activity.
            hide();
        }
    }
}
