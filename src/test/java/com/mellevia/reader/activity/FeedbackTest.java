package com.mellevia.reader.activity;

import static com.mellevia.reader.activity.SettingActivityTest.openRow;
import static com.mellevia.reader.activity.SettingActivityTest.settings;
import static com.mellevia.reader.activity.SettingActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.tools.DisplayUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mellevia.reader.Host;
import com.mellevia.reader.StandIn;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Feedback from Settings, and the feedback hub with its wish list. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /** The reports the stand-in server has received, oldest first. */
    static JsonArray reports() throws Exception {
        // The server keeps reports across tests, so the list can hold reports from earlier tests.
        try (InputStreamReader in = new InputStreamReader(
                new URL(StandIn.base() + "/standin/reports").openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonArray();
        }
    }

    /** The report whose content ends with the text, waited for up to 3 s; null if none came. */
    static JsonObject reportEndingWith(String text) throws Exception {
        // Up to 30 rounds of 100 ms of app time each; reports are fetched again every round.
        for (int i = 0; i < 30; i++) {
            Host.run(100);
            JsonArray all = reports();
            for (int j = 0; j < all.size(); j++) {
                JsonObject report = all.get(j).getAsJsonObject();
                // The match is by ending because the app adds a prefix in front of the text.
                if (report.get("content").getAsString().endsWith(text)) {
                    return report;
                }
            }
        }
        return null;
    }

    @Test
    public void suggestionReachesTheServer() throws Exception {
        Activity suggest = openRow(settings(), R.string.setting_feedback_suggest);
        EditText text = (EditText) suggest.findViewById(R.id.suggest);
        // nanoTime makes the text unique, so a report from an earlier run of this test cannot
        // match.
        text.setText("翻页太慢 " + System.nanoTime());
        ((EditText) suggest.findViewById(R.id.email)).setText("reader@example.org");
        String sent = text.getText().toString();
        tap(suggest.findViewById(R.id.btn_send));

        JsonObject report = reportEndingWith(sent + " [EMAIL:reader@example.org]");
        // The content is the text with the app's prefix in front and the email tag after it.
        assertEquals("[Novel Reader]:" + sent + " [EMAIL:reader@example.org]", report.get("content").getAsString());
        assertEquals("10", report.get("type").getAsString());
        assertEquals(suggest.getString(R.string.setting_feedback_send_success), ShadowToast.getTextOfLatestToast());
        // A successful send clears the text field.
        assertEquals("", text.getText().toString());
        // The email typed is stored in preferences under this key.
        assertEquals("reader@example.org", DisplayUtils.getPrefString(suggest, "com.xunkanxiaoshuo.mfxssc.useremail"));
    }

    @Test
    public void emptySuggestionIsNotSent() throws Exception {
        Activity suggest = openRow(settings(), R.string.setting_feedback_suggest);
        ((EditText) suggest.findViewById(R.id.email)).setText("reader@example.org");
        // Counted before the tap, so the check below sees whether this tap added a report.
        int before = reports().size();
        assertFalse(suggest.findViewById(R.id.btn_send).isEnabled());
        // Tapped anyway, to show that a disabled button sends nothing.
        tap(suggest.findViewById(R.id.btn_send));
        Host.run(500);
        assertEquals(before, reports().size());
        // No toast at all, neither success nor error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hubSendsAWishAndOpensSuggestions() throws Exception {
        Activity hub = openRow(settings(), R.string.setting_feedback);
        assertTrue(hub instanceof FeedbackActivity);
        Activity wish = openRow(hub, R.string.feedback_hope);
        EditText book = (EditText) wish.findViewById(R.id.hope);
        // The wish text is made unique the same way as the suggestion text.
        book.setText("长安旅店 " + System.nanoTime());
        String sent = book.getText().toString();
        tap(wish.findViewById(R.id.btn_send));

        // A wish is stored with the same prefix but no email tag.
        assertEquals("[Novel Reader]:" + sent, reportEndingWith(sent).get("content").getAsString());
        assertEquals(wish.getString(R.string.setting_feedback_send_success), ShadowToast.getTextOfLatestToast());
        // The hub's suggestion row must open the same suggestion screen that Settings uses.
        assertTrue(openRow(hub, R.string.setting_feedback_suggest) instanceof FeedbackSuggestActivity);
    }
}
