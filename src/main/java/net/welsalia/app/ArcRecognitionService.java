/*
 * Proxies speech recognition to another installed recognizer. Each start gathers the installed
 * recognition services as package/class strings, lets RecognizerPick choose one, and creates a
 * SpeechRecognizer bound to that choice. Callbacks flow back through an anonymous listener to the
 * caller's Callback. The only shared state is the inner field, which the lifecycle methods and the
 * deferred release tasks all check and clear.
 */
package net.welsalia.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecognitionService that forwards to another recognizer on the
 * device. On each start it lists the installed recognition services,
 * lets {@code RecognizerPick} choose one (given this package's name),
 * and relays start/stop/cancel and every listener callback between
 * the caller and a SpeechRecognizer bound to the chosen service. When
 * nothing is picked it reports ERROR_CLIENT.
 *
 * The inner recognizer is recreated per start and released on cancel,
 * destroy, or after its final result or error; that release is posted
 * to the main thread and only applies if the recognizer is still the
 * current one.
 */
public class ArcRecognitionService extends RecognitionService {

    /**
     * The live recognizer, or null when idle.
     */
    private SpeechRecognizer inner;
    /**
     * Defers releases until after the current callback has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onStartListening(final Intent recognizerIntent, final Callback listener) {
        release(); // duplicate-start cannot leave two recognizers live at once
        final List<String> candidates = new ArrayList<>();
        for (ResolveInfo r : getPackageManager().queryIntentServices(
                new Intent(RecognitionService.SERVICE_INTERFACE), 0)) {
            if (r.serviceInfo == null) continue;
            // This is the form unflattenFromString parses, e.g. "pkg/pkg.Svc".
            candidates.add(r.serviceInfo.packageName + "/" + r.serviceInfo.name);
        }
        // Null means nothing was chosen.
        final String picked = RecognizerPick.pick(candidates, getPackageName());
        if (picked == null) {
            send(listener, SpeechRecognizer.ERROR_CLIENT);
            return;
        }
        final ComponentName component = ComponentName.unflattenFromString(picked);
        // The final copy lets the deferred releases check whether they still target the current
        // recognizer.
        final SpeechRecognizer created = SpeechRecognizer.createSpeechRecognizer(this, component);
        inner = created;
        inner.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                try { listener.readyForSpeech(params); } catch (RemoteException ignored) {}
            }
            @Override public void onBeginningOfSpeech() {
                try { listener.beginningOfSpeech(); } catch (RemoteException ignored) {}
            }
            @Override public void onRmsChanged(float rmsdB) {
                try { listener.rmsChanged(rmsdB); } catch (RemoteException ignored) {}
            }
            @Override public void onBufferReceived(byte[] buffer) {
                try { listener.bufferReceived(buffer); } catch (RemoteException ignored) {}
            }
            @Override public void onEndOfSpeech() {
                try { listener.endOfSpeech(); } catch (RemoteException ignored) {}
            }
            @Override public void onError(int error) {
                send(listener, error);
                // If a newer start has replaced inner, created no longer matches and the stale
                // release is skipped.
                main.post(() -> { if (inner == created) release(); });
            }
            @Override public void onResults(Bundle results) {
                try { listener.results(results); } catch (RemoteException ignored) {}
                main.post(() -> { if (inner == created) release(); });
            }
            @Override public void onPartialResults(Bundle partialResults) {
                try { listener.partialResults(partialResults); } catch (RemoteException ignored) {}
            }
            // Events are not relayed.
            @Override public void onEvent(int eventType, Bundle params) {}
        });
        inner.startListening(recognizerIntent);
    }

    @Override
    protected void onStopListening(Callback listener) {
        // Stopping does not release; the following result or error triggers the release.
        if (inner != null) inner.stopListening();
    }

    @Override
    protected void onCancel(Callback listener) {
        release();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        final SpeechRecognizer i = inner;
        if (i == null) return;
        // Nulling inner afterwards makes a repeated release a no-op.
        i.cancel();
        i.destroy();
        inner = null;
    }

    private static void send(final Callback listener, final int code) {
        // Throws RemoteException when the caller is gone; it is swallowed.
        try { listener.error(code); } catch (RemoteException ignored) {}
    }
}
