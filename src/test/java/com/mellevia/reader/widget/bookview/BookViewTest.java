/*
 * Sets activity_main as an activity's content, finds its BookView and counts the listener's two
 * callbacks. A recycle before any animation must not call hideBookView. With setLocation and
 * 60-by-80 layout params, playAnimation must end within one second of main-looper time, calling
 * onBookAnimationEnd once. At that point scaleX must equal the parent's width over 60, so a
 * 480-pixel parent gives 8. Once a content bitmap is set, a recycle must animate back, calling
 * hideBookView once and returning scaleX to 1.
 */
package com.mellevia.reader.widget.bookview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The shelf's open-book overlay (activity_main): it grows from the cover to the screen, then closes back on return. */
@RunWith(RobolectricTestRunner.class)
public class BookViewTest {

    private int ended, hidden;

    @Test
    public void opensThenClosesBackToCover() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        ShadowLooper.idleMainLooper();
        BookView book = (BookView) activity.findViewById(R.id.anim_book);
        book.setBookViewListener(new BookView.BookViewListener() {
            public void onBookAnimationEnd() { ended++; }
            public void hideBookView() { hidden++; }
        });
        book.recycle();
        assertEquals(0, hidden);

        book.setLocation(new int[] {40, 100});
        book.setLayoutParams(new RelativeLayout.LayoutParams(60, 80));
        book.playAnimation();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ended);
        View parent = (View) book.getParent();
        assertEquals(parent.getWidth() / 60f, book.getScaleX(), 0.01f);

        book.setContentBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        book.recycle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, hidden);
        assertEquals(1f, book.getScaleX(), 0.01f);
    }
}
