/*
 * Tests how HttpUtil routes requests and which error codes it reports, using servers on 127.0.0.1.
 * serve starts a JDK HttpServer that records the request into seen and answers a fixed JSON body
 * with a chosen status. serveCutOff starts a raw socket server that sends a chunked body and then
 * closes before the body ends. Both point the static HttpUtil.serverBase at their own port.
 * tearDown sets serverBase back to null and stops any HttpServer, so a test must call one of them
 * before it posts.
 */
package com.jalsafen.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/** The rule every web-service call rests on: with serverBase set, the path of the URL the code names goes to serverBase. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilTest {
    /**
     * Set only by serve; tearDown stops it when present and skips it for tests that used
     * serveCutOff.
     */
    private HttpServer server;
    /**
     * Filled by the handler thread and read by the test after post returns; it holds one entry per
     * request.
     */
    private final StringBuilder seen = new StringBuilder();

    private void serve(final int status) throws Exception {
        // Port 0 lets the system choose a free port, so the actual port has to be read back when
        // serverBase is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Each request adds "path loginKey body" with single spaces; the first test expects
            // "/mes/scc/os LK9 oc=op+1".
            seen.append(exchange.getRequestURI().getPath()).append(' ')
                    .append(exchange.getRequestHeaders().getFirst("loginKey")).append(' ')
                    .append(new String(body, "UTF-8"));
            byte[] reply = "{\"resultCode\":\"00\"}".getBytes("UTF-8");
            // The exact reply length is sent as the content length, so the body is not chunked.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // serverBase is static and shared between tests, which is why tearDown clears it.
        HttpUtil.serverBase = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A server that answers 200 with a 100-byte chunk, sends 13 bytes of it and drops the connection. */
    private ServerSocket serveCutOff() throws Exception {
        // Port 0 again; the test reads the chosen port through getLocalPort.
        final ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            // Connections are accepted until accept throws, which happens once the test's
            // try-with-resources closes the socket; the thread then returns.
            while (true) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
                    int length = 0;
                    // Reads header lines up to the blank line and keeps the Content-Length value;
                    // 15 is the length of "content-length:".
                    for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                        if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                    }
                    // Consumes the request body before replying, so the client has finished
                    // writing when the partial reply comes back.
                    in.skip(length);
                    // The chunk header 64 is hex for 100 bytes, but only the 13 bytes
                    // {"resultCode" follow, and the socket then closes when the try block ends.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\n{\"resultCode\"".getBytes("UTF-8"));
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        HttpUtil.serverBase = "http://127.0.0.1:" + socket.getLocalPort();
        return socket;
    }

    @After
    public void tearDown() {
        // Cleared so that a later test without a server does not reach a stopped port.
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
        // The host in the URL is not used; only its path is sent to serverBase.
        String reply = HttpUtil.post(params, "LK9", "https://app.payment.example/mes/scc/os");
        assertEquals("{\"resultCode\":\"00\"}", reply);
        // The space in "op 1" reaches the server form-encoded as "op+1", and loginKey arrives as a
        // header.
        assertEquals("/mes/scc/os LK9 oc=op+1", seen.toString());
    }

    @Test
    public void aReplyOtherThan200IsWsError35() throws Exception {
        serve(500);
        try {
            HttpUtil.post(null, null, "https://service.pay.example/customerapp/user/resetpassword");
            fail("no error");
        } catch (WSError e) {
            // Code 35 stands for a reply whose status is not 200, even though the reply has a
            // readable body.
            assertEquals(35, e.getErrCode());
        }
    }

    @Test
    public void aConnectionDroppedMidBodyIsAFailureNotANullBody() throws Exception {
        try (ServerSocket socket = serveCutOff()) {
            try {
                HttpUtil.post(null, null, "https://app.payment.example/mes/scc/os");
                fail("no error");
            } catch (WSError e) {
                // A body cut short raises code 36 from both post and doGet, rather than a null
                // result.
                assertEquals(36, e.getErrCode());
            }
            try {
                HttpUtil.doGet(null, "Android", "https://app.payment.example/qr.png");
                fail("no error");
            } catch (WSError e) {
                assertEquals(36, e.getErrCode());
            }
            // HttpRequest does not throw; it reports the cut-off body as status -1 with a null
            // body.
            HttpRequest.HttpResponse2 reply = new HttpRequest("https://app.payment.example/mes/scc/os", null).execute();
            assertEquals(-1, reply.statusCode);
            assertNull(reply.body);
        }
    }
}
