/*
 * Drives NetworkTool's failure paths against a local HttpServer and checks which message code each
 * one posts to a Handler: 21 for an HTTP 500, 69 for a session-timeout reply, 19 when nothing
 * listens, and 20 when there is no active network. The handler only records msg.what, and last()
 * idles the main looper so posted messages are handled before the newest is read.
 */
package com.sn.cloudsync.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolTest {

    private final List<Integer> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.what);
        }
    };
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fail", ex -> {
            // A length of -1 sends the 500 with no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.createContext("/out", ex -> {
            // A result of 1 with this msg is the reply that syncServer turns into code 69.
            byte[] b = "{\"result\":\"1\",\"msg\":\"cloudsync.2.userLogInOutOfTime\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private int last() {
        shadowOf(Looper.getMainLooper()).idle();
        return messages.get(messages.size() - 1);
    }

    @Test
    public void errorPathsPostTheirMessages() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertNull(NetworkTool.smallDataSyncGet(handler, base + "/fail", context));
        assertEquals(21, last());
        NetworkTool.syncServer(handler, base + "/out", null, new byte[0], context);
        assertEquals(69, last());
        // The port is saved before stopping, so the next URL names a port that nothing listens on.
        int port = server.getAddress().getPort();
        server.stop(0);
        assertNull(NetworkTool.smallDataSyncGet(handler, "http://127.0.0.1:" + port + "/gone", context));
        assertEquals(19, last());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the call posts 20 rather than the 19 of a refused connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(NetworkTool.smallDataSyncGet(handler, base + "/fail", context));
        assertEquals(20, last());
    }
}
