package cz.draviria.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() throws Exception {
        ClientActivity act = Robolectric.buildActivity(ClientActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        File kiwi = new File(Environment.getExternalStorageDirectory(), "kiwi");
        assertTrue(new File(kiwi, "catalog/index.html").exists());
        assertTrue(new File(kiwi, "Settings.xml").exists());
    }
}
