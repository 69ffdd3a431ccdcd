/*
 * Stand-in for the terminal's local proxy (VPN) service that NetPorxyAcivity talks to at
 * http://127.0.0.1:9082/proxy? . The real service belongs to the device and is not rebuilt; this
 * one keeps the proxy state and the settings of the last start and answers the three commands the
 * screen sends, as GET /proxy?cmd=..:
 *   cmd=1                                        -> {"code":"200","msg":..,"data":{"status":1|0}}
 *   cmd=2&type=1|2|&ip=..&port=..&usr=..&pwd=..  -> starts (status 1), or code "400" with a msg
 *   cmd=3                                        -> stops (status 0)
 * It does not forward traffic. JDK only. Run: java com.pelvevik.stub.ProxyService [port]
 */
package com.pelvevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ProxyService {
    public static final int DEFAULT_PORT = 9082;

    private final HttpServer server;
    private int status = 0;
    private final Map<String, String> settings = new HashMap<String, String>();

    private ProxyService(HttpServer server) {
        this.server = server;
    }

    public static ProxyService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ProxyService service = new ProxyService(server);
        server.createContext("/proxy", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                service.handle(exchange);
            }
        });
        server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int getStatus() {
        return status;
    }

    /** A setting of the last successful start: type, ip, port, usr or pwd. */
    public synchronized String getSetting(String key) {
        return settings.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = answer(params);
        System.out.println("ProxyService cmd=" + params.get("cmd") + " -> " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String answer(Map<String, String> params) {
        String cmd = params.get("cmd");
        if ("1".equals(cmd)) {
            return reply("200", "ok");
        }
        if ("2".equals(cmd)) {
            String type = value(params, "type");
            String ip = value(params, "ip");
            String port = value(params, "port");
            if (ip.isEmpty() || port.isEmpty()) {
                return reply("400", "ip and port are required");
            }
            if (!isPort(port)) {
                return reply("400", "bad port: " + port);
            }
            if (!type.isEmpty() && !"1".equals(type) && !"2".equals(type)) {
                return reply("400", "bad type: " + type);
            }
            settings.clear();
            settings.put("type", type);
            settings.put("ip", ip);
            settings.put("port", port);
            settings.put("usr", value(params, "usr"));
            settings.put("pwd", value(params, "pwd"));
            status = 1;
            return reply("200", "started");
        }
        if ("3".equals(cmd)) {
            status = 0;
            return reply("200", "stopped");
        }
        return reply("400", "unknown cmd: " + cmd);
    }

    private String reply(String code, String msg) {
        return "{\"code\":\"" + code + "\",\"msg\":\"" + escape(msg) + "\",\"data\":{\"status\":" + status + "}}";
    }

    private static String value(Map<String, String> params, String key) {
        String v = params.get(key);
        return v == null ? "" : v.trim();
    }

    private static boolean isPort(String port) {
        try {
            int p = Integer.parseInt(port);
            return p > 0 && p < 65536;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(val, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("ProxyService listening on http://127.0.0.1:" + port + "/proxy");
    }
}
