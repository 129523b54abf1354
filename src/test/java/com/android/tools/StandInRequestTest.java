package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.error.VolleyError;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The app's own requests through the HTTP stand-in to the stand-in API server and back. */
@RunWith(RobolectricTestRunner.class)
public class StandInRequestTest {
    private static String base;
    private Object outcome;

    @BeforeClass
    public static void startServer() throws Exception {
        base = StandInServer.start();
    }

    @Before
    public void pointAtServer() {
        // ApiUrls may have been loaded earlier in this JVM: switch it as the online parameters do.
        RemoteConfig.config = new JsonParser().fromJson(Collections.singletonMap("HOST_URL", base), AdsConfig.class);
        ApiUrls.applyHostFromConfig(RuntimeEnvironment.getApplication());
    }

    private Object get(String url, Map<String, String> params) throws InterruptedException {
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, url, params,
                response -> outcome = response, error -> outcome = error, true), "StandInRequestTest");
        for (int i = 0; i < 500 && outcome == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return outcome;
    }

    @Test
    public void bookPageComesBackAsTheAppsModel() throws Exception {
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("format", "json");
        String answer = (String) get(ApiUrls.bookV3Url + 1001, params);
        BookResponse response = new JsonParser().parse(answer, BookResponse.class);
        assertEquals("青石镇的灯", response.getData().getName());
        assertEquals(101, response.getData().getId());
    }

    @Test
    public void encodedChapterListReadsWithStringDecoder() throws Exception {
        String answer = (String) get(ApiUrls.chapterListUrl + 101, CommonParams.buildCommonParams());
        ItemListResponse response = new JsonParser().fromJson(StringDecoder.decode(answer), ItemListResponse.class);
        assertEquals(3, response.getData().size());
        assertEquals("第一章 旧灯", response.getData().get(0).getName());
    }

    @Test
    public void unknownBookReachesTheErrorListener() throws Exception {
        Object answer = get(ApiUrls.bookV3Url + 9999, CommonParams.buildCommonParams());
        assertTrue(answer instanceof VolleyError);
        assertEquals(404, ((VolleyError) answer).networkResponse.statusCode);
    }

    @Test
    public void silentServerReachesTheErrorListener() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        assertTrue(get("http://127.0.0.1:" + port + "/r/v3/book/1001", null) instanceof VolleyError);
    }
}
