package com.pelvevik.autorunmarket.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvevik.autorunmarket.tool.AppUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * RequestHelper.httpGet as PluginListFragment and FtpDownloadFragment call it: the signed params
 * appended to an endpoint ending in "?", against a local server the test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private HttpServer server;
    private String base;
    private volatile String lastQuery;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", (HttpExchange ex) -> {
            lastQuery = ex.getRequestURI().getRawQuery();
            reply(ex, 200, "{\"code\":\"200\",\"msg\":\"插件\"}\u0001raw");
        });
        server.createContext("/broken", (HttpExchange ex) -> reply(ex, 500, "{\"code\":\"500\"}"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    @Test
    public void httpGetSendsSignedQueryAndHandsBodyOn() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("_ts", "1700000000000");
        params.put("act", "plugin");
        params.put("tid", "80012345");
        params.put("_sign", AppUtils.sign(params, "YOUR_SIGN_SECRET", "#"));

        String body = RequestHelper.httpGet(base + "/api?", params);

        // the body comes back exactly as sent, nothing decoded or dropped
        assertEquals("{\"code\":\"200\",\"msg\":\"插件\"}\u0001raw", body);
        // every param reaches the server, the signature being MD5 of the sorted query + "#" + key
        String expectedSign = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
                .digest("_ts=1700000000000&act=plugin&tid=80012345#YOUR_SIGN_SECRET".getBytes("UTF-8"))));
        assertEquals("_ts=1700000000000&act=plugin&tid=80012345&_sign=" + expectedSign, lastQuery);
    }

    @Test
    public void httpGetGivesNullOnFailure() throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("act", "sync_ftp");
        // a status other than 200
        assertNull(RequestHelper.httpGet(base + "/broken?", params));
        // nothing listening
        int freePort;
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        freePort = socket.getLocalPort();
        socket.close();
        assertNull(RequestHelper.httpGet("http://127.0.0.1:" + freePort + "/api?", params));
    }

    @Test
    public void runOnExecutorRunsEvenWhenThePoolIsShutDown() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.shutdown();
        final CountDownLatch ran = new CountDownLatch(2);
        RequestHelper.runOnExecutor(pool, ran::countDown);
        RequestHelper.runOnExecutor(null, ran::countDown);
        assertTrue(ran.await(20, TimeUnit.SECONDS));
    }
}
