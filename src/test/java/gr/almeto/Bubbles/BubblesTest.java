package gr.almeto.Bubbles;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BubblesTest {
    static Bubbles launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("gr.almeto.Bubbles");
        Bubbles b = Robolectric.buildActivity(Bubbles.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return b;
    }

    @Test
    public void startShowsFullGrid() {
        Bubbles b = launch();
        assertEquals("Break The Bubbles", b.getTitle().toString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
        int n = 0;
        for (int r = 0; r < 7; r++) for (int c = 1; c <= 6; c++) {
            int id = b.getResources().getIdentifier("ImageView" + r + c, "id", b.getPackageName());
            ImageView v = b.findViewById(id);
            assertEquals(R.drawable.full, shadowOf(v.getDrawable()).getCreatedFromResId());
            n++;
        }
        assertEquals(42, n);
        assertEquals(R.drawable.no, shadowOf(b.findViewById(R.id.Linear01).getBackground()).getCreatedFromResId());
        View ad = b.findViewById(R.id.ad);
        assertTrue(ad instanceof com.admob.android.ads.AdView);
    }
}
