package com.mellevia.reader;

import static org.junit.Assert.assertFalse;

import com.android.tools.CommonParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J66: the app registers for pushes when it starts (the JPushInterface stand-in), but nothing hands
 * it a registration id, so its requests carry no push_id.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    @Test
    public void startSendsNoPushId() {
        Host.launch();
        Host.run(1500);
        assertFalse(CommonParams.buildCommonParams().containsKey("push_id"));
    }
}
