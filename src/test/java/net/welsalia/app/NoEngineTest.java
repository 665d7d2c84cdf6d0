package net.welsalia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run by the build without the engine library on the library path, as on a phone that lacks it. */
@RunWith(RobolectricTestRunner.class)
public class NoEngineTest {
    @Test
    public void localAiNeedsTheEngine() throws Exception {
        TestApp app = new TestApp();
        assertFalse(app.call("LocalAI.info", "{}").result().getBoolean("available"));
        assertEquals("Local AI needs a 64-bit ARM phone",
                app.call("LocalAI.load", "{\"\":\"qwen3-0.6b\"}").error());
        assertEquals(null, app.call("LocalAI.unload", "{}").error());
    }
}
