/*
 * Robolectric test that puts the main layout into a bare Activity and drives its DragLayout with
 * synthetic touch events, checking the status and the percent reported to a DragListener. touch
 * advances the main looper 10 ms after each event. settle runs 100 frames of 16 ms and calls
 * computeScroll each time, so a settling scroll completes without a real display.
 */
package com.mellevia.reader.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The shelf's side drawer (layout activity_main): a drag to the right opens it, a tap on the body closes it. */
@RunWith(RobolectricTestRunner.class)
public class DragLayoutTest {

    /**
     * -1 means no drag has been reported yet; the listener overwrites it with every percent.
     */
    private float lastPercent = -1;
    private int finished;

    private void touch(DragLayout layout, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment; the event is recycled right after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        layout.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    private void settle(DragLayout layout) {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
    }

    @Test
    public void dragOpensAndTapCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        ShadowLooper.idleMainLooper();
        DragLayout layout = (DragLayout) activity.findViewById(R.id.dl);
        layout.setDragListener(new DragLayout.DragListener() {
            public void onDragStart() {}
            public void onDrag(float percent) { lastPercent = percent; }
            public void onDragFinished() { finished++; }
        });
        // Drags at mid-height from x=10 to 250 in 20 px steps, twelve moves in all; releasing at
        // 250 must leave the drawer fully open with percent 1.
        float y = layout.getHeight() / 2f;
        touch(layout, MotionEvent.ACTION_DOWN, 10, y);
        for (int x = 30; x <= 250; x += 20) {
            touch(layout, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(layout, MotionEvent.ACTION_UP, 250, y);
        settle(layout);
        assertEquals(DragLayout.Status.Open, layout.getStatus());
        assertEquals(1f, lastPercent, 0.001f);
        assertTrue(finished > 0);

        // A down and up with no move at 80% of the width must close the drawer and report percent
        // 0.
        float onBody = layout.getWidth() * 0.8f;
        touch(layout, MotionEvent.ACTION_DOWN, onBody, y);
        touch(layout, MotionEvent.ACTION_UP, onBody, y);
        settle(layout);
        assertEquals(DragLayout.Status.Close, layout.getStatus());
        assertEquals(0f, lastPercent, 0.001f);
    }
}
