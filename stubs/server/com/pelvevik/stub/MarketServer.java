/*
 * Stand-in for the market's server (the real one can't be had). It answers every call the app makes
 * (AppConfig's URLs: /api, /search, /hotsearch, /notice, /device/info, /upload, /upload/records,
 * /upload/records/remove) and serves the icons, screenshots and download files, all computed from the
 * request and the catalog data file <dataDir>/catalog.json (stubs/data/market). The signature "c" /
 * "_sign" is not checked. Success is {"code":"200",...}; a bad request gets another code and a "msg".
 * URLs in answers are built from the request's Host, so they point back at this server.
 * Uploaded files live in a temporary folder until they are removed or the server stops.
 * JDK only. Run: java stubs/server/com/pelvevik/stub/MarketServer.java [port [dataDir]]
 * (default 8090 and stubs/data/market), or MarketServer.start(port, dataDir) / stop() in a test.
 * The endpoints and fields are listed in the README (section "Market server stand-in").
 */
package com.pelvevik.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarketServer {
    public static final int DEFAULT_PORT = 8090;
    private static final String OK = "200";

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final File uploadDir;
    private final Map<String, Object> catalog;
    private final List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private final Map<String, String> reports = new HashMap<String, String>();
    private int nextTaskId = 1;
    private boolean verbose = false;

    private MarketServer(HttpServer server, File dataDir) throws IOException {
        this.server = server;
        this.dataDir = dataDir.getCanonicalFile();
        this.catalog = asMap(Json.parse(new String(Files.readAllBytes(new File(this.dataDir, "catalog.json").toPath()),
                StandardCharsets.UTF_8)));
        this.uploadDir = Files.createTempDirectory("market-uploads").toFile();
        this.executor = Executors.newCachedThreadPool();
        long now = System.currentTimeMillis() / 1000;
        for (Object o : asList(catalog.get("share_records"))) {
            Map<String, Object> seed = asMap(o);
            File file = new File(this.dataDir, str(seed.get("file")));
            addRecord(String.valueOf(nextTaskId++), str(seed.get("fname")), file, Files.readAllBytes(file.toPath()), now);
        }
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) over the catalog in dataDir. */
    public static MarketServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final MarketServer market = new MarketServer(server, dataDir);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                market.handle(exchange);
            }
        });
        server.setExecutor(market.executor);
        server.start();
        return market;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        File[] files = uploadDir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        uploadDir.delete();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The last value reported for deviceId (GET /upload?device_id=..&value=..), or null. */
    public synchronized String getReport(String deviceId) {
        return reports.get(deviceId);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data/market");
        final MarketServer market = start(port, dataDir);
        market.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                market.stop();
            }
        });
        System.out.println("MarketServer listening on http://127.0.0.1:" + market.port() + " (data " + market.dataDir + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, String> q = parseQuery(uri.getRawQuery());
            if (verbose) {
                System.out.println(exchange.getRequestMethod() + " " + uri);
            }
            if (path.startsWith("/icon/") || path.startsWith("/shot/") || path.startsWith("/files/")) {
                sendFile(exchange, new File(dataDir, path.substring(1)), null);
            } else if (path.startsWith("/cos/")) {
                sendRecordFile(exchange, path);
            } else if (path.equals("/ga/down.php")) {
                sendGameFile(exchange, q);
            } else if (path.equals("/hotsearch")) {
                sendJson(exchange, hotWords(q));
            } else if (path.startsWith("/device/info")) {
                sendJson(exchange, deviceInfo(q));
            } else if (path.equals("/notice")) {
                sendJson(exchange, notice(q));
            } else if (path.equals("/upload")) {
                sendJson(exchange, "POST".equals(exchange.getRequestMethod()) ? upload(exchange, q) : report(q));
            } else if (path.equals("/upload/records")) {
                sendJson(exchange, recordList(exchange, q));
            } else if (path.equals("/upload/records/remove")) {
                sendJson(exchange, removeRecord(q));
            } else {
                // /api, /search and any other path: the "act" parameter says what is asked.
                sendJson(exchange, byAct(exchange, q));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                sendJson(exchange, error("500", "服务器错误: " + e));
            } catch (IOException ignored) {
                // the answer had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private Object byAct(HttpExchange exchange, Map<String, String> q) {
        String act = q.get("act");
        if (isEmpty(act)) {
            return error("400", "缺少参数 act");
        }
        if ("game".equals(act)) {
            String id = q.get("id");
            if (id != null) {
                // The detail sends its id as a JSON array ["42"]; the notice sends the bare id.
                return id.trim().startsWith("[") ? detail(exchange, q) : notice(q);
            }
            return q.containsKey("q") ? search(exchange, q) : menu(q);
        } else if ("platform".equals(act)) {
            return platforms(exchange, q);
        } else if ("update".equals(act)) {
            return update(exchange, q);
        } else if ("plugin".equals(act)) {
            return plugins(exchange);
        } else if ("sync_ftp".equals(act)) {
            return syncFtp(q);
        }
        return category(exchange, act, q);
    }

    // The menu, one entry per category.
    private Object menu(Map<String, String> q) {
        String missing = missing(q, "plat");
        if (missing != null) {
            return missingError(missing);
        }
        List<Object> data = new ArrayList<Object>();
        for (Object o : asList(catalog.get("categories"))) {
            Map<String, Object> c = asMap(o);
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("tid", c.get("tid"));
            entry.put("type", c.get("type"));
            entry.put("stype", c.get("stype"));
            entry.put("name", c.get("name"));
            entry.put("des", c.get("des"));
            data.add(entry);
        }
        return ok(data);
    }

    // A category's answer; act is the category's stype, the category's type gives the shape.
    private Object category(HttpExchange exchange, String act, Map<String, String> q) {
        String missing = missing(q, "tid");
        if (missing != null) {
            return missingError(missing);
        }
        Map<String, Object> c = findCategory(q.get("tid"));
        if (c == null) {
            return error("404", "分类不存在: " + q.get("tid"));
        }
        if (!act.equals(c.get("stype"))) {
            return error("400", "act 与分类不符: " + act);
        }
        String type = str(c.get("type"));
        if ("typeList".equals(type)) {
            List<Object> sections = new ArrayList<Object>();
            for (Object o : asList(c.get("sections"))) {
                Map<String, Object> s = asMap(o);
                Map<String, Object> section = new LinkedHashMap<String, Object>();
                section.put("name", s.get("name"));
                section.put("type", s.get("type"));
                section.put("data", items(exchange, games(asList(s.get("ids")))));
                sections.add(section);
            }
            return ok(sections);
        }
        int page = parseInt(q.get("p"), -1);
        if (page < 0) {
            return error("400", "参数 p 不正确: " + q.get("p"));
        }
        List<Map<String, Object>> games = games(asList(c.get("ids")));
        List<Object> rows = new ArrayList<Object>();
        if ("nameList".equals(type)) {
            // One row per game name (sname); a tap lists that name's builds (act=platform).
            List<String> names = new ArrayList<String>();
            for (Map<String, Object> g : games) {
                if (!names.contains(str(g.get("sname")))) {
                    names.add(str(g.get("sname")));
                    rows.add(summary(exchange, g));
                }
            }
        } else {
            rows.addAll(items(exchange, games));
        }
        int size = pageSize();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("page", (rows.size() + size - 1) / size);
        data.put("recom", pageOf(rows, page, size));
        return ok(data);
    }

    // Detail of the ids in id=["<id>",...].
    private Object detail(HttpExchange exchange, Map<String, String> q) {
        List<Object> data = new ArrayList<Object>();
        for (String id : q.get("id").replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            Map<String, Object> g = findGame(id);
            if (g == null) {
                return error("404", "游戏不存在: " + id);
            }
            Map<String, Object> item = item(exchange, g);
            List<Object> imgs = new ArrayList<Object>();
            for (Object img : asList(g.get("imgs"))) {
                imgs.add(url(exchange, str(img)));
            }
            item.put("imgs", imgs);
            data.add(item);
        }
        return ok(data);
    }

    // Search the listed games by name, short name or description, page p (from 1).
    private Object search(HttpExchange exchange, Map<String, String> q) {
        String keyword = decodeAgain(q.get("q")).trim();
        if (keyword.length() == 0) {
            return error("400", "关键字为空");
        }
        int page = parseInt(q.get("p"), 0);
        if (page < 1) {
            return error("400", "参数 p 不正确: " + q.get("p"));
        }
        String k = keyword.toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<Object>();
        for (Object o : asList(catalog.get("games"))) {
            Map<String, Object> g = asMap(o);
            if (!Boolean.TRUE.equals(g.get("hidden")) && (str(g.get("name")).toLowerCase(Locale.ROOT).contains(k)
                    || str(g.get("sname")).toLowerCase(Locale.ROOT).contains(k)
                    || str(g.get("des")).toLowerCase(Locale.ROOT).contains(k))) {
                found.add(item(exchange, g));
            }
        }
        int size = pageSize();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("pages", (found.size() + size - 1) / size);
        data.put("data", pageOf(found, page - 1, size));
        return ok(data);
    }

    // The hot words, a bare JSON array.
    private Object hotWords(Map<String, String> q) {
        String missing = missing(q, "plat");
        if (missing != null) {
            return missingError(missing);
        }
        return asList(catalog.get("hot_words"));
    }

    // The game's notice; id is the game id ("pack_<id>" and the package name work too).
    private Object notice(Map<String, String> q) {
        String missing = missing(q, "id");
        if (missing != null) {
            return missingError(missing);
        }
        Map<String, Object> g = findGame(q.get("id"));
        if (g == null) {
            return error("404", "游戏不存在: " + q.get("id"));
        }
        Map<String, Object> notice = asMap(g.get("notice"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", notice.containsKey("id") ? notice.get("id") : 0);
        data.put("content", notice.containsKey("content") ? notice.get("content") : "");
        return ok(data);
    }

    // Device info: the install cap and desk control for a legal (numeric) device id.
    private Object deviceInfo(Map<String, String> q) {
        String tid = q.get("tid");
        if (tid == null || !tid.matches("[0-9]+")) {
            return error("400", "设备号不合法: " + tid);
        }
        Map<String, Object> device = asMap(catalog.get("device"));
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("tid", tid);
        data.put("app_max", device.get("app_max"));
        data.put("ctr_plane", device.get("ctr_plane"));
        return ok(data);
    }

    // Every listed build of one game name, with its platform as remark.
    private Object platforms(HttpExchange exchange, Map<String, String> q) {
        String name = decodeAgain(q.get("name"));
        if (isEmpty(name)) {
            return missingError("name");
        }
        List<Object> data = new ArrayList<Object>();
        for (Object o : asList(catalog.get("games"))) {
            Map<String, Object> g = asMap(o);
            if (!Boolean.TRUE.equals(g.get("hidden")) && (name.equals(g.get("sname")) || name.equals(g.get("name")))) {
                Map<String, Object> item = item(exchange, g);
                item.put("remark", g.get("platform"));
                data.add(item);
            }
        }
        return ok(data);
    }

    // The latest version of an app, found by package (pack) or id.
    private Object update(HttpExchange exchange, Map<String, String> q) {
        String key = isEmpty(q.get("pack")) ? q.get("id") : q.get("pack");
        if (isEmpty(key)) {
            return missingError("pack");
        }
        Map<String, Object> g = findGame(key);
        if (g == null || isEmpty(str(g.get("package")))) {
            return error("404", "没有该应用: " + key);
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", g.get("id"));
        data.put("name", g.get("name"));
        data.put("package", g.get("package"));
        data.put("icon", url(exchange, str(g.get("icon"))));
        data.put("version_code", g.get("version_code"));
        data.put("version_name", g.get("version_name"));
        data.put("remark", isEmpty(str(g.get("changes"))) ? "版本 " + g.get("version_name") : "版本 " + g.get("version_name") + ": " + g.get("changes"));
        data.put("down_url", url(exchange, str(g.get("down_url"))));
        return ok(data);
    }

    // The plugin list.
    private Object plugins(HttpExchange exchange) {
        List<Object> data = new ArrayList<Object>();
        for (Object o : asList(catalog.get("plugins"))) {
            Map<String, Object> p = asMap(o);
            Map<String, Object> item = new LinkedHashMap<String, Object>();
            item.put("name", p.get("name"));
            item.put("icon", url(exchange, str(p.get("icon"))));
            item.put("desc", p.get("desc"));
            item.put("url", url(exchange, str(p.get("url"))));
            item.put("cmd", asList(p.get("cmd")));
            data.add(item);
        }
        return ok(data);
    }

    // act=sync_ftp: the FTP account the device syncs from (this machine's FTP server).
    private Object syncFtp(Map<String, String> q) {
        String tid = q.get("tid");
        if (tid == null || !tid.matches("[0-9]+")) {
            return error("400", "设备号不合法: " + tid);
        }
        return ok(asMap(catalog.get("ftp")));
    }

    // POST /upload: the multipart part "file" (or a raw body with ?fname=) becomes a share record; "device_id" is not needed.
    private Object upload(HttpExchange exchange, Map<String, String> q) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String fname = q.get("fname");
        byte[] content = body;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            content = null;
            for (Part part : parseMultipart(body, boundary)) {
                if ("file".equals(part.name)) {
                    fname = part.fileName;
                    content = part.content;
                }
            }
            if (content == null) {
                return error("400", "没有文件");
            }
        }
        if (isEmpty(fname)) {
            return error("400", "缺少文件名");
        }
        String taskId;
        synchronized (this) {
            taskId = String.valueOf(nextTaskId++);
        }
        File file = new File(uploadDir, taskId);
        Files.write(file.toPath(), content);
        Map<String, Object> record = addRecord(taskId, fname, file, content, System.currentTimeMillis() / 1000);
        return ok(recordJson(exchange, record));
    }

    // GET /upload?device_id=..&value=..: keeps the device's last reported value.
    private Object report(Map<String, String> q) {
        String missing = missing(q, "device_id");
        if (missing != null) {
            return missingError(missing);
        }
        synchronized (this) {
            reports.put(q.get("device_id"), q.get("value"));
        }
        Map<String, Object> answer = ok(null);
        answer.remove("data");
        answer.put("msg", "ok");
        return answer;
    }

    private Object recordList(HttpExchange exchange, Map<String, String> q) {
        String missing = missing(q, "pid");
        if (missing != null) {
            return missingError(missing);
        }
        List<Object> data = new ArrayList<Object>();
        synchronized (this) {
            for (Map<String, Object> record : records) {
                data.add(recordJson(exchange, record));
            }
        }
        Map<String, Object> answer = ok(data);
        if (catalog.get("proxy") != null) {
            answer.put("proxy", catalog.get("proxy"));
        }
        return answer;
    }

    private Object removeRecord(Map<String, String> q) {
        String missing = missing(q, "taskid");
        if (missing != null) {
            return missingError(missing);
        }
        synchronized (this) {
            for (int i = 0; i < records.size(); i++) {
                Map<String, Object> record = records.get(i);
                if (q.get("taskid").equals(record.get("taskid"))) {
                    records.remove(i);
                    File file = (File) record.get("file");
                    if (uploadDir.equals(file.getParentFile())) {
                        file.delete();
                    }
                    Map<String, Object> answer = ok(null);
                    answer.remove("data");
                    answer.put("msg", "ok");
                    return answer;
                }
            }
        }
        return error("404", "记录不存在: " + q.get("taskid"));
    }

    private synchronized Map<String, Object> addRecord(String taskId, String fname, File file, byte[] content, long ctime) {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("taskid", taskId);
        record.put("sha1", sha1(content));
        record.put("fname", fname);
        record.put("filelen", String.valueOf(content.length));
        record.put("ctime", ctime);
        record.put("file", file);
        records.add(0, record);
        return record;
    }

    private Map<String, Object> recordJson(HttpExchange exchange, Map<String, Object> record) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("taskid", record.get("taskid"));
        json.put("sha1", record.get("sha1"));
        json.put("fname", record.get("fname"));
        json.put("cos_url", base(exchange) + "/cos/" + record.get("taskid") + "/" + encode(str(record.get("fname"))));
        json.put("filelen", record.get("filelen"));
        json.put("ctime", record.get("ctime"));
        return json;
    }

    // GET /cos/<taskid>/<fname>: the bytes of a share record.
    private void sendRecordFile(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        File file = null;
        synchronized (this) {
            for (Map<String, Object> record : records) {
                if (parts.length > 2 && parts[2].equals(record.get("taskid"))) {
                    file = (File) record.get("file");
                }
            }
        }
        sendFile(exchange, file, null);
    }

    // GET /ga/down.php?id=<id>: the download file of a catalog game (the file manager's link).
    private void sendGameFile(HttpExchange exchange, Map<String, String> q) throws IOException {
        Map<String, Object> g = findGame(q.get("id"));
        String down = g == null ? "" : str(g.get("down_url"));
        File file = down.startsWith("http") || down.length() == 0 ? null : new File(dataDir, down);
        sendFile(exchange, file, file == null ? null : file.getName());
    }

    private Map<String, Object> item(HttpExchange exchange, Map<String, Object> g) {
        Map<String, Object> item = new LinkedHashMap<String, Object>();
        item.put("id", g.get("id"));
        item.put("name", g.get("name"));
        item.put("icon", url(exchange, str(g.get("icon"))));
        item.put("down_url", url(exchange, str(g.get("down_url"))));
        item.put("des", g.get("des"));
        item.put("bsize", fileSize(str(g.get("down_url"))));
        item.put("sname", g.get("sname"));
        item.put("down_num", g.get("down_num"));
        item.put("g_score", g.get("g_score"));
        return item;
    }

    private List<Object> items(HttpExchange exchange, List<Map<String, Object>> games) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> g : games) {
            list.add(item(exchange, g));
        }
        return list;
    }

    private Map<String, Object> summary(HttpExchange exchange, Map<String, Object> g) {
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("id", g.get("id"));
        s.put("title", g.get("sname"));
        s.put("icon", url(exchange, str(g.get("icon"))));
        s.put("down_url", url(exchange, str(g.get("down_url"))));
        s.put("bsize", fileSize(str(g.get("down_url"))));
        s.put("down_num", g.get("down_num"));
        s.put("g_score", g.get("g_score"));
        List<Object> imgs = asList(g.get("imgs"));
        s.put("show_img", imgs.isEmpty() ? "" : url(exchange, str(imgs.get(0))));
        return s;
    }

    private List<Map<String, Object>> games(List<Object> ids) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Object id : ids) {
            Map<String, Object> g = findGame(str(id));
            if (g != null) {
                list.add(g);
            }
        }
        return list;
    }

    /** A game by id, "pack_"+id or package name. */
    private Map<String, Object> findGame(String key) {
        if (isEmpty(key)) {
            return null;
        }
        String id = key.startsWith("pack_") ? key.substring(5) : key;
        for (Object o : asList(catalog.get("games"))) {
            Map<String, Object> g = asMap(o);
            if (id.equals(g.get("id")) || key.equals(g.get("package"))) {
                return g;
            }
        }
        return null;
    }

    private Map<String, Object> findCategory(String tid) {
        for (Object o : asList(catalog.get("categories"))) {
            Map<String, Object> c = asMap(o);
            if (tid.equals(c.get("tid"))) {
                return c;
            }
        }
        return null;
    }

    private int pageSize() {
        Object size = catalog.get("page_size");
        return size instanceof Number ? ((Number) size).intValue() : 10;
    }

    private static List<Object> pageOf(List<Object> rows, int page, int size) {
        int from = page * size;
        if (from >= rows.size()) {
            return new ArrayList<Object>();
        }
        return new ArrayList<Object>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private String fileSize(String path) {
        File file = new File(dataDir, path);
        return path.startsWith("http") || !file.isFile() ? "0" : String.valueOf(file.length());
    }

    private static String url(HttpExchange exchange, String path) {
        if (path.length() == 0 || path.startsWith("http")) {
            return path;
        }
        return base(exchange) + "/" + path;
    }

    private static String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (isEmpty(host)) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", OK);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> error(String code, String msg) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", code);
        answer.put("msg", msg);
        return answer;
    }

    private static Map<String, Object> missingError(String name) {
        return error("400", "缺少参数 " + name);
    }

    private static String missing(Map<String, String> q, String... names) {
        for (String name : names) {
            if (isEmpty(q.get(name))) {
                return name;
            }
        }
        return null;
    }

    private static void sendJson(HttpExchange exchange, Object answer) throws IOException {
        byte[] bytes = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Sends a file of dataDir or of the uploads (404 if missing or outside them), honouring a Range. */
    private void sendFile(HttpExchange exchange, File file, String attachmentName) throws IOException {
        if (file != null) {
            file = file.getCanonicalFile();
        }
        if (file == null || !file.isFile() || !(file.getPath().startsWith(dataDir.getPath() + File.separator)
                || uploadDir.getCanonicalFile().equals(file.getParentFile()))) {
            byte[] bytes = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        Headers headers = exchange.getResponseHeaders();
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            String last = range.substring(range.indexOf('-') + 1);
            if (last.length() > 0) {
                end = Math.min(end, Long.parseLong(last));
            }
            if (start > end) {
                headers.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        headers.set("Content-Type", contentType(attachmentName != null ? attachmentName : file.getName()));
        headers.set("Accept-Ranges", "bytes");
        if (attachmentName != null) {
            headers.set("Content-Disposition", "attachment; filename=\"" + attachmentName + "\"");
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : end - start + 1);
        if (head) {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
                left -= len;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery == null) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (key.length() > 0) {
                q.put(decode(key), decode(value));
            }
        }
        return q;
    }

    /** A value the app encoded before its query builder may arrive encoded twice: decode until stable. */
    private static String decodeAgain(String value) {
        for (int i = 0; value != null && i < 3 && value.matches("(?s).*%[0-9A-Fa-f]{2}.*"); i++) {
            value = decode(value);
        }
        return value == null ? "" : value;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /** The parts of a multipart/form-data body: each has its name, file name (if any) and bytes. */
    private static List<Part> parseMultipart(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<Part>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || next < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Part part = new Part();
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.fileName = headerParam(line, "filename");
                }
            }
            part.content = new byte[next - headerEnd - 4];
            System.arraycopy(body, headerEnd + 4, part.content, 0, part.content.length);
            parts.add(part);
            pos = next + 2;
        }
        return parts;
    }

    private static String headerParam(String line, String key) {
        for (String token : line.split(";")) {
            token = token.trim();
            if (token.startsWith(key + "=")) {
                String value = token.substring(key.length() + 1);
                return value.startsWith("\"") && value.endsWith("\"") && value.length() > 1
                        ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true/false/null; "//" line comments) and writer. */
    static class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (json.pos != text.length()) {
                throw json.fail("trailing text");
            }
            return value;
        }

        private Object value() {
            skip();
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                pos++;
                skip();
                if (peek('}')) {
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (peek(','));
                expect('}');
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                pos++;
                skip();
                if (peek(']')) {
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (peek(','));
                expect(']');
                return list;
            } else if (c == '"') {
                return string();
            } else if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            } else if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            } else if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.length() == 0) {
                throw fail("unexpected '" + c + "'");
            }
            if (number.matches("-?\\d+")) {
                return Long.valueOf(number);
            }
            return Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = text.charAt(pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw fail("unterminated string");
        }

        private void skip() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (text.startsWith("//", pos)) {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else {
                    return;
                }
            }
        }

        private boolean peek(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw fail("expected '" + c + "'");
            }
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("catalog JSON: " + what + " at " + pos);
        }

        static String write(Object value) {
            StringBuilder sb = new StringBuilder();
            write(sb, value);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object value) {
            if (value == null) {
                sb.append("null");
            } else if (value instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object o : (List<?>) value) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, o);
                }
                sb.append(']');
            } else if (value instanceof Number || value instanceof Boolean) {
                sb.append(value);
            } else {
                String s = String.valueOf(value);
                sb.append('"');
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
    }
}
