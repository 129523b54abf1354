/*
 * Runs the app end to end for a person to watch. main starts the local API server and then runs
 * the start method through JUnitCore. start launches the app through Host, walks the guide pages
 * if they appear, and clicks the gender button. It then follows each activity the app starts and
 * finally lets the last screen run. After every step show prints the non-blank, uncovered texts
 * and writes a numbered PNG of the window.
 */
package com.mellevia.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/**
 * Starts the app as a user would: the stand-in API server, then the manifest's launcher, and the
 * app's own course to the shelf. Prints the visible texts of each screen and saves a picture of it
 * under target/start/. On a first start the guide waits for the reader's gender: the launcher acts as
 * that user with one click on the button -Dapp.guide names (female, male; default female).
 * -Dapp.seconds lets the shelf run longer before its picture. Not a test (surefire skips the name):
 * mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private static final File OUT = new File("target/start");
    /**
     * Counts the pictures in the order taken, so the file names sort in screen order.
     */
    private int shot;

    public static void main(String[] args) throws Exception {
        // Started before the class runs, so the server is already up when Host.launch starts the
        // app.
        System.out.println("Stand-in API server at " + StandInServer.start());
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Exit status 0 only when the run had no failure; each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        Activity screen = Host.launch();
        show(screen, null);
        ViewPager guide = (ViewPager) screen.findViewById(R.id.vp_list);
        // Waits up to 10 s for the guide pager to show. It stops early if the app has already
        // asked for another activity, which happens on a start without the guide. The peek leaves
        // that intent in place for Host.follow.
        for (long end = System.currentTimeMillis() + 10000; !guide.isShown() && System.currentTimeMillis() < end
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; ) {
            Host.run(100);
        }
        if (guide.isShown()) {
            for (int page = 0; page < guide.getAdapter().getCount(); page++) {
                if (page > 0) {
                    System.out.println("[user] swipes to guide page " + (page + 1));
                    // Jumps straight to the page without scrolling; the 400 ms run that follows
                    // lets it settle and draw.
                    guide.setCurrentItem(page, false);
                }
                Host.run(400);
                show(screen, "guide page " + (page + 1));
            }
            String choice = System.getProperty("app.guide", "female");
            View button = screen.findViewById("male".equals(choice) ? R.id.enter_now_male : R.id.enter_now_female);
            System.out.println("[user] clicks \"" + ((TextView) button).getText() + "\" (-Dapp.guide=" + choice + ")");
            button.performClick();
        }
        Activity next;
        // Follows each activity the app starts, waiting up to 3 s for each one, until none comes.
        while ((next = Host.follow(3000)) != null) {
            screen = next;
            show(screen, null);
        }
        long seconds = Long.getLong("app.seconds", 0);
        // Runs for 3 s plus -Dapp.seconds. With no extra seconds it stops early once any dialog
        // exists; for example, -Dapp.seconds=5 runs the full 8 s whatever dialogs appear.
        for (long end = System.currentTimeMillis() + 1000 * (seconds + 3); System.currentTimeMillis() < end
                && (seconds > 0 || ShadowDialog.getLatestDialog() == null); ) {
            Host.run(100);
        }
        show(screen, "after running");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so it is pictured only while still showing.
        if (dialog != null && dialog.isShowing()) {
            show(dialog.getWindow().getDecorView(), screen.getClass().getSimpleName() + ": dialog " + dialog.getClass().getSimpleName());
        }
    }

    private void show(Activity activity, String state) throws Exception {
        String name = activity.getClass().getSimpleName();
        show(activity.getWindow().getDecorView(), state == null ? name : name + ", " + state);
    }

    /** Prints the visible texts of a window and saves its picture. */
    private void show(View root, String title) throws Exception {
        List<View> views = new ArrayList<>();
        collect(root, views);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < views.size(); i++) {
            // Keeps TextViews whose text is non-blank and that no later view with a background
            // fully covers.
            if (views.get(i) instanceof TextView && ((TextView) views.get(i)).getText().toString().trim().length() > 0
                    && !covered(views, i)) {
                texts.add(((TextView) views.get(i)).getText().toString().replace('\n', ' '));
            }
        }
        // Runs of characters outside A-Z, a-z and 0-9 become '-'; for example, the third picture
        // titled "Foo, after running" is saved as 03-Foo-after-running.png.
        File file = new File(OUT, String.format("%02d-%s.png", ++shot, title.replaceAll("[^A-Za-z0-9]+", "-")));
        System.out.println("== " + title + " -> " + file);
        for (String text : texts) {
            System.out.println("   " + text);
        }
        // Sized from the root, so the window must already be laid out; a zero width or height
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** The shown views in drawing order. */
    private static void collect(View view, List<View> views) {
        // A view that isn't shown or has no visible area is skipped along with its whole subtree.
        // Parents are added before their children, so a later index is drawn above an earlier one.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    /** Whether a view drawn later, with a background, covers the whole of view i. */
    private static boolean covered(List<View> views, int i) {
        Rect own = new Rect();
        views.get(i).getGlobalVisibleRect(own);
        // Only views later in the list count, so a parent's own background, which comes earlier,
        // never hides its children.
        for (int j = i + 1; j < views.size(); j++) {
            Rect other = new Rect();
            if (views.get(j).getBackground() != null && views.get(j).getGlobalVisibleRect(other) && other.contains(own)) {
                return true;
            }
        }
        return false;
    }
}
