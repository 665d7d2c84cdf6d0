package net.welsalia.app;

import android.service.voice.VoiceInteractionService;

/**
 * The voice-interaction service registration; the session work lives
 * in {@link ArcVoiceSessionService}.
 */
public class ArcVoiceService extends VoiceInteractionService {
}
