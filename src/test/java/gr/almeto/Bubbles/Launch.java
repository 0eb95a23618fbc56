/*
 * Renders the launched Bubbles screen to target/bubbles.png so the layout can be looked at. NATIVE
 * graphics mode draws real pixels, and the qualifiers fix a 360 × 640 dp portrait screen at xhdpi.
 */
package gr.almeto.Bubbles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches Bubbles as a launcher does and writes its screen to target/bubbles.png.
 * Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        View screen = BubblesTest.launch().getWindow().getDecorView();
        // The decor view already has its size from the configured screen; at xhdpi (2×) that is
        // 720 × 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/bubbles.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Bubbles' screen written to " + file);
    }
}
