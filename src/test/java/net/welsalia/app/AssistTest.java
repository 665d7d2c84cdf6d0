/*
 * Robolectric tests for the assistant path and the speech relay. A voice session launches
 * MainActivity with ACTION_ASSIST, and the Assist plugin reports that assist to the page just
 * once, holding it until a page is listening. ArcRecognitionService forwards a caller's
 * recognition to another installed recognizer and destroys that inner recognizer after results, on
 * cancel and when the service itself is destroyed. RecognizerPick, tested alone, chooses which
 * recognizer that is.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.AttributionSource;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.service.voice.VoiceInteractionSession;
import android.speech.IRecognitionListener;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {
    @Test
    public void sessionLaunchesTheAppWhichReportsTheAssistOnce() throws Exception {
        // The service is created before it is asked for a session, as the platform does.
        VoiceInteractionSession session =
                Robolectric.buildService(ArcVoiceSessionService.class).create().get().onNewSession(new Bundle());
        // The shadow session is created before show, and the main looper is idled so the launch
        // posted by show runs.
        shadowOf(session).create();
        session.show(new Bundle(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent assist = shadowOf(session).getLastAssistantActivityIntent();
        assertEquals(Intent.ACTION_ASSIST, assist.getAction());
        assertEquals(MainActivity.class.getName(), assist.getComponent().getClassName());

        TestApp app = new TestApp(assist);
        // Reading the assist clears it, so a second consume answers false.
        assertTrue(app.call("Assist.consume", "{}").result().getBoolean("assist"));
        assertFalse(app.call("Assist.consume", "{}").result().getBoolean("assist"));
        // A later assist, with no page listening yet, is kept for the page.
        app.bridge.setListener(null);
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        app.controller.newIntent(assist);
        List<String> later = new ArrayList<>();
        app.bridge.setListener((kind, target, payload) -> later.add(target));
        // Setting a listener hands over the assist that was kept, once, and consume still reports
        // it afterwards.
        assertEquals(List.of("Assist.assist"), later);
        assertTrue(app.call("Assist.consume", "{}").result().getBoolean("assist"));
    }

    /**
     * Registers a fake recognizer in the given package under the RecognitionService interface
     * intent, which is where installed recognizers are found.
     */
    static void install(String pkg) {
        ResolveInfo r = new ResolveInfo();
        r.serviceInfo = new ServiceInfo();
        r.serviceInfo.packageName = pkg;
        r.serviceInfo.name = pkg + ".Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), r);
    }

    @Test
    public void recognitionIsRelayedToAnotherRecognizerAndReleased() throws Exception {
        ServiceController<ArcRecognitionService> service = Robolectric.buildService(ArcRecognitionService.class).create();
        List<String> heard = new ArrayList<>();
        Binder token = new Binder();
        // The caller records each callback by name, with the error code appended for onError;
        // asBinder answers with one fixed Binder and is not recorded.
        IRecognitionListener caller = (IRecognitionListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IRecognitionListener.class}, (p, m, a) -> {
                    if (m.getName().equals("asBinder")) return token;
                    heard.add(m.getName() + (m.getName().equals("onError") ? a[0] : ""));
                    return null;
                });
        AttributionSource source = new AttributionSource.Builder(Process.myUid())
                .setPackageName(RuntimeEnvironment.getApplication().getPackageName()).build();
        // The caller's callback, as the platform's binder hands it to the service.
        Constructor<RecognitionService.Callback> callback = RecognitionService.Callback.class.getDeclaredConstructor(
                RecognitionService.class, IRecognitionListener.class, AttributionSource.class);
        callback.setAccessible(true);
        RecognitionService.Callback toCaller = callback.newInstance(service.get(), caller, source);
        Runnable start = () -> {
            service.get().onStartListening(new Intent(), toCaller);
            shadowOf(Looper.getMainLooper()).idle();
        };

        // Only this app's own recognizer is installed.
        start.run();
        assertEquals(List.of("onError" + SpeechRecognizer.ERROR_CLIENT), heard);

        // Two other recognizers are installed; by the pick rules tested below, the second of them
        // is preferred.
        install("org.other");
        install("com.google.android.tts");
        heard.clear();
        start.run();
        SpeechRecognizer inner = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(inner).triggerOnReadyForSpeech(new Bundle());
        shadowOf(inner).triggerOnResults(new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onReadyForSpeech", "onResults"), heard);
        // The inner recognizer is destroyed once its results have been passed on.
        assertTrue(shadowOf(inner).isDestroyed());

        start.run();
        inner = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Cancelling the caller's session destroys the inner recognizer as well.
        service.get().onCancel(toCaller);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(inner).isDestroyed());

        start.run();
        inner = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // Destroying the service destroys any inner recognizer still running.
        service.destroy();
        assertTrue(shadowOf(inner).isDestroyed());
    }

    @Test
    public void recognizerPickRules() {
        String own = "net.welsalia.app";
        // A null list gives null, and so does a list holding only this app's own entries or
        // entries missing a package or a class name.
        assertEquals(null, RecognizerPick.pick(null, own));
        assertEquals(null, RecognizerPick.pick(List.of(own + "/x.S", "/x.S", "org.a/"), own));
        // Otherwise the first usable entry wins, unless the preferred package is listed, which
        // wins wherever it stands; a package that only starts with that name gains nothing.
        assertEquals("org.a/S", RecognizerPick.pick(List.of(own + "/x.S", "org.a/S", "org.b/S"), own));
        assertEquals("com.google.android.tts/S",
                RecognizerPick.pick(List.of("x/", "org.a/S", "com.google.android.tts/S"), own));
        assertEquals("org.a/S", RecognizerPick.pick(List.of("org.a/S", "com.google.androidx/S"), "org.b"));
    }
}
