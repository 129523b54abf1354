/*
 * Launches the app through Host and lets it run 1.5 s so the push library can register. It then
 * checks that the registration id is non-empty and equals push_id in the common request
 * parameters.
 */
package com.mellevia.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.tools.CommonParams;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app registers for pushes when it starts, and its requests carry the registration id as push_id. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void startSendsTheRegistrationId() {
        Host.launch();
        Host.run(1500);
        String id = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        // Checked first, because an empty id equal to an empty push_id would pass the next
        // assertion.
        assertFalse(id.isEmpty());
        assertEquals(id, CommonParams.buildCommonParams().get("push_id"));
    }
}
