/*
 * The call's native half: wakes the screen through MainActivity's FOR_CALL extra, and records the
 * microphone into a MuLawWav file in the cache folder, handed back as base64 when stopped.
 */
package net.welsalia.app;

import android.Manifest;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The plugin is exposed to the page as "Call", and its "microphone" alias stands for RECORD_AUDIO.
 * record and stop share the four fields below; start fills them under the lock and stop takes the
 * recorder away under the same lock, so one recording runs at a time.
 */
@CapacitorPlugin(
    name = "Call",
    permissions = {@Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO})})
public class CallPlugin extends Plugin {
    /** The recording in progress, or null; guarded by this. */
    private AudioRecord recorder;
    // Writes the encoded samples into file; the reader thread writes to it, and stop closes it
    // once that thread has ended.
    private MuLawWav wav;
    // The same path in the cache folder for every recording.
    private File file;
    // Copies samples from the recorder into wav; stop joins it before wav is closed.
    private Thread reader;

    /** Brings MainActivity forward with FOR_CALL, so the screen turns on for the call. */
    @PluginMethod
    public void wake(PluginCall call) {
        // NEW_TASK lets the start succeed from a context that is not an activity; SINGLE_TOP hands
        // the intent to the running MainActivity when it is on top, through onNewIntent.
        Intent intent = new Intent(getContext(), MainActivity.class)
                .putExtra(MainActivity.FOR_CALL, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getContext().startActivity(intent);
        // Resolves once the launch is requested, not once the screen is on.
        call.resolve();
    }

    @PluginMethod
    public void record(PluginCall call) {
        // Without the grant the call waits, and Capacitor resumes it in the method named by the
        // string, which must match afterPermission.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "afterPermission");
        } else {
            start(call);
        }
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // The user may refuse, so the state is checked again.
        if (getPermissionState("microphone") == PermissionState.GRANTED) start(call);
        else call.reject("microphone permission refused");
    }

    // Synchronized so that two record calls cannot both find no recorder and start two.
    private synchronized void start(PluginCall call) {
        if (recorder != null) {
            call.reject("already recording");
            return;
        }
        // getMinBufferSize returns a negative code when it fails; the max below keeps at least
        // RATE / 5 bytes, a tenth of a second at two bytes a mono sample.
        int min = AudioRecord.getMinBufferSize(MuLawWav.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            file = new File(getContext().getCacheDir(), "call.wav");
            wav = new MuLawWav(file);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, MuLawWav.RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(min, MuLawWav.RATE / 5));
            // An uninitialised recorder throws IllegalStateException here, which the
            // RuntimeException branch catches.
            recorder.startRecording();
        } catch (IOException | RuntimeException e) {
            // Releases the native recorder if it was built, and clears the field so a later record
            // can start.
            if (recorder != null) recorder.release();
            recorder = null;
            call.reject("could not record: " + e.getMessage());
            return;
        }
        // The thread keeps its own references, since stop sets the recorder field to null while
        // the thread is still reading.
        final AudioRecord source = recorder;
        final MuLawWav sink = wav;
        reader = new Thread(() -> {
            short[] buf = new short[1024];
            try {
                // stop() ends the loop by stopping the recorder.
                while (source.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int n = source.read(buf, 0, buf.length);
                    // n counts shorts read; zero or a negative error code writes nothing.
                    if (n > 0) sink.write(buf, n);
                }
            } catch (IOException | RuntimeException ignored) {
                // The recording ends; stop closes what was written.
            }
        });
        reader.start();
        // Resolves as soon as reading begins; the samples arrive afterwards.
        call.resolve();
    }

    /** Ends the recording and resolves with the WAV as base64 and its sample count. */
    @PluginMethod
    public void stop(PluginCall call) {
        AudioRecord source;
        synchronized (this) {
            source = recorder;
            recorder = null;
        }
        if (source == null) {
            call.reject("nothing is recording");
            return;
        }
        try {
            // Stopping ends the reader's loop, and the join waits for its last write, so nothing
            // is written after the close.
            source.stop();
            reader.join();
            source.release();
            // Closed before the read below, so the file holds everything written.
            wav.close();
            byte[] bytes = Files.readAllBytes(file.toPath());
            JSObject ret = new JSObject();
            ret.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
            // One byte a sample after the 58-byte header.
            ret.put("samples", bytes.length - 58);
            call.resolve(ret);
        } catch (IOException | InterruptedException e) {
            // The join can be interrupted, and closing or reading the file can fail.
            call.reject("could not finish the recording: " + e.getMessage());
        }
    }
}
