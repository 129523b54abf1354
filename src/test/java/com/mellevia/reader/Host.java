/*
 * Plays the system's part under Robolectric. It keeps its own back stack of ActivityControllers
 * and creates activities from the intents the app starts. It pauses, stops and resumes the ones
 * below, and destroys the ones that finish. run moves the main looper on in 50 ms ticks, sleeping
 * between them so worker threads can deliver results, and destroys finished activities after each
 * tick. The lists are static and outlive a test, so entries tied to an earlier application are
 * dropped or ignored.
 */
package com.mellevia.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The Android host's part in tests and in the launcher: starts the manifest's launcher activity, and
 * creates the activity each started intent names, as the system would. It takes no step of the app's own.
 */
public final class Host {
    private Host() {
    }

    /** The activities started here and not yet destroyed, the top one last. */
    private static final List<ActivityController<? extends Activity>> live = new ArrayList<>();

    /** Those of them stopped because another came on top; the top one resumes when those above it finish. */
    private static final Set<ActivityController<? extends Activity>> stopped =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Starts the activity the manifest declares as MAIN/LAUNCHER. */
    public static Activity launch() {
        // Limited to the app's own package, so only its launcher matches; the first match is used,
        // and an empty result throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        return start(main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
    }

    /** Creates, starts and resumes the activity an intent names; the one it covers is paused and stopped. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component; a class that can't be loaded becomes an
            // IllegalStateException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = live.isEmpty() ? null : live.get(live.size() - 1);
            // The current top is not paused again if it is already stopped or finishing, or
            // belongs to an earlier test's application.
            if (below != null && (stopped.contains(below) || below.get().isFinishing()
                    || below.get().getApplication() != RuntimeEnvironment.getApplication())) {
                below = null;
            }
            if (below != null) {
                // Paused before the new activity is set up and stopped only afterwards, in the
                // system's order, where the covered activity stops once the new one is visible.
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (below != null) {
                below.stop();
                stopped.add(below);
            }
            live.add(controller);
            // run(0) still performs one 50 ms tick, so tasks the new activity posted right away
            // have run before it is returned.
            run(0);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The next activity the app asked to start (or null), created as the system would. */
    public static Activity next() {
        // getNextStartedActivity consumes the intent, so each started activity is created only
        // once.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        settle();
        return start(intent);
    }

    /**
     * Lets the app run for the given time: main-looper tasks, delayed messages and worker threads' answers.
     * The main looper's clock moves on at least that far, however slowly the machine runs.
     */
    public static void run(long millis) {
        // Runs at least millis/50 ticks and at least millis of wall time, whichever takes longer.
        // For example, run(100) ticks at least twice and adds at least 100 ms to the app's clock.
        // The 20 ms sleeps give background threads time to post their results.
        long end = System.currentTimeMillis() + millis;
        long steps = millis / 50;
        do {
            tick(50);
            destroyFinished();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops early, leaving the clock short of millis.
                Thread.currentThread().interrupt();
                return;
            }
        } while (--steps > 0 || System.currentTimeMillis() < end);
    }

    /**
     * Runs the main-looper tasks due within the next millis of the app's clock. The clock moves on by
     * a millisecond per task, as a device's does while tasks run, so a task that posts itself again at
     * once (a scroll animation's step) comes to its end instead of running at one instant for ever.
     */
    private static void tick(long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + millis;
        // A zero task time means the main queue is empty, which ends the loop, as does a next task
        // due after until.
        for (Duration next; SystemClock.uptimeMillis() <= until && !(next = main.getNextScheduledTaskTime()).isZero()
                && next.toMillis() <= until; ) {
            // Moves the clock forward to the task's due time, never back, before running it.
            ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
            main.runOneTask();
            // With this extra millisecond, a task that reposts itself with no delay runs at most
            // about 50 times within one 50 ms tick.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        // Brings the clock up to until even when the queue emptied early; when task steps already
        // overshot it, the clock stays where it is.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, until - SystemClock.uptimeMillis())));
    }

    /**
     * Runs the tasks due now before a launch the app asked for, as the main thread would: an animation
     * still stepping (a task posting itself at once) reaches its end, so the controller's own idling at
     * one instant ends.
     */
    private static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 200 rounds of 16 ms, about 3.2 s of the app's clock.
        for (int i = 0; i < 200; i++) {
            Duration next = main.getNextScheduledTaskTime();
            // Stops once nothing is queued or the next task lies in the future.
            if (next.isZero() || next.toMillis() > SystemClock.uptimeMillis()) {
                return;
            }
            tick(16);
        }
    }

    /**
     * Pauses, stops and destroys the activities that finished, as the system would, and resumes the
     * stopped activity that comes back on top.
     */
    private static void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> i = live.iterator(); i.hasNext(); ) {
            ActivityController<? extends Activity> controller = i.next();
            if (controller.get().getApplication() != RuntimeEnvironment.getApplication()) {
                i.remove(); // left from an earlier test
                stopped.remove(controller);
            } else if (controller.get().isFinishing()) {
                // An activity already stopped goes straight to destroy; one still resumed is
                // paused and stopped first.
                i.remove();
                (stopped.remove(controller) ? controller : controller.pause().stop()).destroy();
            }
        }
        ActivityController<? extends Activity> top = live.isEmpty() ? null : live.get(live.size() - 1);
        // Only a top that was stopped is brought back, through restart and resume; an already
        // resumed top is left alone.
        if (top != null && stopped.remove(top)) {
            top.restart().resume();
        }
    }

    /** Runs the app until it asks for another activity (at most the given time), then creates that one. */
    public static Activity follow(long millis) {
        long end = System.currentTimeMillis() + millis;
        Activity next;
        // Checks for a started intent before each 100 ms run and returns null if none arrives
        // within millis of wall time.
        while ((next = next()) == null && System.currentTimeMillis() < end) {
            run(100);
        }
        return next;
    }
}
