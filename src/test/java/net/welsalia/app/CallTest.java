/*
 * Robolectric tests for the Call plugin. The recording test refuses the microphone, then feeds a
 * known stream of 5000 samples through a shadow AudioRecord source and checks the WAV that stop
 * returns byte by byte against MuLawWav's header layout and its encoder. A separate test pins
 * encoder values, and the last checks that wake brings the activity back with the screen turned
 * on.
 */
package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    @Test
    public void recordingGivesAMuLawWavOfEverySample() throws Exception {
        TestApp app = new TestApp();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        app.send("Call.record", "{}");
        // The first record asks for the microphone; denying it rejects with the permission
        // message.
        int code = shadowOf(app.activity).getLastRequestedPermission().requestCode;
        app.activity.onRequestPermissionsResult(code, mic, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("microphone permission refused", app.call("Call.record", "{}").error());

        // The microphone hears 5000 samples, a rising and falling ramp, and then silence.
        short[] heard = new short[5000];
        // A sawtooth every 200 samples: (i % 200 - 100) * 300 runs from -30000 at i = 0 up to
        // 29700 at i = 199.
        for (int i = 0; i < heard.length; i++) heard[i] = (short) ((i % 200 - 100) * 300);
        CountDownLatch allRead = new CountDownLatch(1);
        int[] at = {0};
        // Each read copies the next samples and returns how many; once all 5000 are out, reads
        // return 0 and the latch opens.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                int n = Math.min(size, heard.length - at[0]);
                System.arraycopy(heard, at[0], buf, offset, n);
                at[0] += n;
                if (at[0] == heard.length) allRead.countDown();
                return n;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mic);
        assertEquals(null, app.call("Call.record", "{}").error());
        // The first recording is still running, so start finds a recorder and refuses.
        assertEquals("already recording", app.call("Call.record", "{}").error());
        // Stopping only after every sample was read makes the count exactly 5000.
        assertTrue(allRead.await(10, TimeUnit.SECONDS));
        JSONObject done = app.call("Call.stop", "{}").result();
        assertEquals(5000, done.getInt("samples"));

        byte[] wav = Base64.decode(done.getString("data"), Base64.DEFAULT);
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF size is the file length less its first 8 bytes.
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        // Format tag 7 at offset 20, the rate at 24, a fact chunk at 38 with the sample count at
        // 46, and the data chunk at 50 with its length at 54; samples start at 58, the header size
        // stop subtracts.
        assertEquals(7, b.getShort(20));
        assertEquals(MuLawWav.RATE, b.getInt(24));
        assertEquals("fact", new String(wav, 38, 4, StandardCharsets.US_ASCII));
        assertEquals(5000, b.getInt(46));
        assertEquals("data", new String(wav, 50, 4, StandardCharsets.US_ASCII));
        assertEquals(5000, b.getInt(54));
        // Every sample appears encoded, one byte each and in order.
        for (int i = 0; i < heard.length; i++) assertEquals(MuLawWav.encode(heard[i]), wav[58 + i]);
        assertEquals("nothing is recording", app.call("Call.stop", "{}").error());
    }

    @Test
    public void encoderValues() {
        // Silence, both clip ends, and a sign that changes only the top bit.
        assertEquals((byte) 0xff, MuLawWav.encode((short) 0));
        assertEquals((byte) 0x80, MuLawWav.encode((short) 32767));
        // Inputs from 32635 up encode the same as full scale, so the encoder clips there.
        assertEquals(MuLawWav.encode((short) 32635), MuLawWav.encode((short) 32767));
        assertEquals((byte) 0x00, MuLawWav.encode((short) -32768));
        assertEquals((byte) 0x7f, MuLawWav.encode((short) -1));
        // A negative sample clears only the top bit: 1000 gives 0xce and -1000 gives 0x4e.
        assertEquals(MuLawWav.encode((short) 1000) & 0x7f, MuLawWav.encode((short) -1000));
        assertEquals((byte) 0xce, MuLawWav.encode((short) 1000));
    }

    @Test
    public void wakeTurnsTheScreenOnForTheCall() throws Exception {
        TestApp app = new TestApp();
        // Pausing and stopping leaves the screen flag off, so the later true comes from the wake
        // intent.
        app.controller.pause().stop();
        assertFalse(shadowOf(app.activity).getTurnScreenOn());
        assertEquals(null, app.call("Call.wake", "{}").error());
        Intent wake = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP, wake.getFlags());
        // The intent reaches the running activity as a new intent, which turns the screen on.
        app.controller.newIntent(wake);
        assertTrue(shadowOf(app.activity).getTurnScreenOn());
    }
}
