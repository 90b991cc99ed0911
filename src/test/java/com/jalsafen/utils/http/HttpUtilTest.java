/*
 * Runs a local HttpServer on a free loopback port, points HttpUtil.serverBase at it, and checks
 * through HttpUtil.post what a request carries and how a non-200 status is reported. serve records
 * each request's path, loginKey header and form body into seen, then replies with a fixed JSON
 * body and the chosen status. tearDown clears serverBase and stops the server, so later tests in
 * the same JVM do not post to a closed port.
 */
package com.jalsafen.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rule every web-service call rests on: with serverBase set, the path of the URL the code names goes to serverBase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilTest {
    private HttpServer server;
    /**
     * Collects path, loginKey header and body of every request, space separated, with nothing
     * between one request and the next.
     */
    private final StringBuilder seen = new StringBuilder();

    private void serve(final int status) throws Exception {
        // Port 0 lets the OS pick a free port, which getAddress reads back when serverBase is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            seen.append(exchange.getRequestURI().getPath()).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("loginKey")).append(' ')
                    .append(new String(body, "UTF-8"));
            byte[] reply = "{\"resultCode\":\"00\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        HttpUtil.serverBase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        HttpUtil.serverBase = null;
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void postGoesToServerBaseWithTheNamedPathFormAndLoginKey() throws Exception {
        serve(200);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("oc", "op 1");
        String reply = HttpUtil.post(params, "LK9", "https://app.payment.example/mes/scc/os");
        assertEquals("{\"resultCode\":\"00\"}", reply);
        // The host in the named URL plays no part: only /mes/scc/os reaches the local server, and
        // the space in "op 1" arrives form-encoded as a plus.
        assertEquals("/mes/scc/os LK9 oc=op+1", seen.toString());
    }

    @Test
    public void aReplyOtherThan200IsWsError35() throws Exception {
        serve(500);
        try {
            HttpUtil.post(null, null, "https://service.pay.example/customerapp/user/resetpassword");
            fail("no error");
        } catch (WSError e) {
            // The test expects code 35 for a non-200 status, here 500, even with null params and a
            // null login key.
            assertEquals(35, e.getErrCode());
        }
    }
}
