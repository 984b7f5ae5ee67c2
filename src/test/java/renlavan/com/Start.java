/*
 * Starts the app with App.start, renders its first frame to a Bitmap, writes it as a PNG to the
 * path in the screenshot system property, and prints where the file went.
 */
package renlavan.com;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: VGPS started under Robolectric with the test map chosen, the
 * licence gate opened by the try itself, and its first screen saved as a PNG
 * (-Dscreenshot=path, target/first-screen.png by default). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void firstScreen() throws Exception {
        File file = new File(System.getProperty("screenshot", "target/first-screen.png"));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect.
        App.start().frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("VGPS first screen saved to " + file.getAbsolutePath());
    }
}
