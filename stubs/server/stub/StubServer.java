// Stand-in for the app's API and content servers (api.digtw.example, content.example, assets.example,
// images.digtw.example, pages.content-host.example, help.example). The real servers cannot be
// reached here; this one answers every request of /work/shared/reference/server.md by path alone,
// computing each answer from the data files beside it (stubs/server/data):
//   main.sql, chain.sql  SQL text, built per language into main_<lang>.db / chain_<lang>.db and split
//                        into parts with md5 sums (dbversion, dbfile)
//   images/              pictures (cachedata, offlinemode_areas, images on every host)
//   home.json, curr.json, qnr.json, shop.json   home, currency, questionnaire, shop/guide products
//   html/                pages (articles, travel cards, help, schedules, product page template)
// Usage: java -cp <classes>:<sqlite-jdbc.jar> stub.StubServer <data dir> <keystore.p12> <work dir> [port [address]]
// The keystore is PKCS12, password "changeit". Prints "stub server ready" once it listens on
// the address (127.0.0.1 unless given); requests are logged to <work dir>/requests.log, received reports go to <work dir>/received/.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds, for each language, a main and a chain SQLite database from the SQL text files (the main
 * one also gets every shop product), cuts each into 16 KiB parts with MD5 sums, then answers HTTPS
 * requests purely by path. buildDatabases must run before listen, because the dbversion answer
 * comes from the versions map it fills, part downloads from the parts map, and offlinemode_areas
 * opens the built main database. Each request goes through handle, then route, then api or a file,
 * product or report handler. A failure inside routing becomes a 500 text reply, and every exchange
 * is appended to requests.log. Feedback and system-report bodies are saved under received with
 * numbers that continue from the files already there, kept in atomic counters because requests run
 * on a cached thread pool.
 */
public final class StubServer {
    static final String API = "/ap/v1/digtw/6/";
    static final List<String> LANGS = List.of("zhtw", "zhcn", "en", "jp", "kr");
    static final int PART_SIZE = 16 * 1024;
    /** Prefix the app strips from cachedata base paths (DigService.parseCacheInfo). */
    static final String CACHE_BASE = "https://images.digtw.example/digtw6/content/images/";
    /** Prefix the app strips from offlinemode_areas base paths (OfflineDownloadActivity). */
    static final String OFFLINE_BASE = "https://content.example/images/";

    private final Path data;
    private final Path images;
    private final Path html;
    private final Path work;
    private final Path dbDir;
    private final Path partDir;
    private final Path received;
    /** lang -> the "versions" entries of dbversion. */
    private final Map<String, List<Object>> versions = new HashMap<>();
    /** part file name -> file. */
    private final Map<String, Path> parts = new ConcurrentHashMap<>();
    private final AtomicInteger feedbackCount;
    private final AtomicInteger reportCount;

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: stub.StubServer <data dir> <keystore.p12> <work dir> [port]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        StubServer stub = new StubServer(Paths.get(args[0]), Paths.get(args[2]));
        stub.buildDatabases();
        stub.listen(Paths.get(args[1]), args.length > 4 ? args[4] : "127.0.0.1", port);
        System.out.println("stub server ready");
        System.out.flush();
    }

    StubServer(Path data, Path work) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        this.images = this.data.resolve("images");
        this.html = this.data.resolve("html");
        this.work = work.toAbsolutePath().normalize();
        this.dbDir = this.work.resolve("db");
        this.partDir = this.work.resolve("dbfile");
        this.received = this.work.resolve("received");
        Files.createDirectories(dbDir);
        Files.createDirectories(partDir);
        Files.createDirectories(received);
        feedbackCount = new AtomicInteger(lastNumber("feedback-"));
        reportCount = new AtomicInteger(lastNumber("systemreport-"));
    }

    private int lastNumber(String prefix) throws IOException {
        int max = 0;
        try (Stream<Path> files = Files.list(received)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String n = p.getFileName().toString();
                if (n.startsWith(prefix)) {
                    try {
                        max = Math.max(max, Integer.parseInt(n.substring(prefix.length(), n.indexOf('.'))));
                    } catch (RuntimeException ignored) {
                        // not one of ours
                    }
                }
            }
        }
        return max;
    }

    // ---------------------------------------------------------------------------------------------
    // Databases: SQL text -> SQLite file per language -> parts with md5

    void buildDatabases() throws Exception {
        String mainSql = Files.readString(data.resolve("main.sql"));
        String chainSql = Files.readString(data.resolve("chain.sql"));
        List<Map<String, Object>> products = products(shop());
        for (String lang : LANGS) {
            List<Object> list = new ArrayList<>();
            list.add(build("main", lang, mainSql, products));
            list.add(build("chain", lang, chainSql, null));
            versions.put(lang, list);
        }
    }

    private Map<String, Object> build(String name, String lang, String sql, List<Map<String, Object>> products)
            throws Exception {
        String fileName = name + "_" + lang + ".db";
        Path db = dbDir.resolve(fileName);
        Files.deleteIfExists(db);
        Files.deleteIfExists(dbDir.resolve(fileName + "-journal"));
        int version;
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            c.setAutoCommit(false);
            try (Statement st = c.createStatement()) {
                st.executeUpdate(sql);
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE app6_version SET filename = ? WHERE name = ?")) {
                ps.setString(1, fileName);
                ps.setString(2, name);
                if (ps.executeUpdate() != 1) {
                    throw new IllegalStateException(name + " SQL must hold exactly one app6_version row named " + name);
                }
            }
            if (products != null) {
                insertProducts(c, products);
            }
            try (PreparedStatement ps = c.prepareStatement("SELECT value FROM app6_version WHERE name = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    version = rs.getInt(1);
                }
            }
            c.commit();
        }

        byte[] bytes = Files.readAllBytes(db);
        int total = (bytes.length + PART_SIZE - 1) / PART_SIZE;
        List<Object> split = new ArrayList<>();
        for (int seq = 1; seq <= total; seq++) {
            byte[] part = Arrays.copyOfRange(bytes, (seq - 1) * PART_SIZE, Math.min(bytes.length, seq * PART_SIZE));
            String partName = String.format("%s.%03d", fileName, seq);
            Path file = partDir.resolve(partName);
            Files.write(file, part);
            parts.put(partName, file);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("filename", partName);
            entry.put("md5", md5(part));
            entry.put("seq", seq);
            entry.put("size", part.length);
            entry.put("totalcount", total);
            split.add(entry);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("name", name);
        v.put("filename", fileName);
        v.put("lang", lang);
        v.put("version", version);
        v.put("splitfiles", split);
        return v;
    }

    /** Every product of shop.json can be favourited, so app6_prod_list holds them all. */
    private static void insertProducts(Connection c, List<Map<String, Object>> products) throws SQLException {
        try (PreparedStatement p = c.prepareStatement("INSERT INTO app6_prod_list (prod_id, title, desc, price, url, url_external, pic_filename, rating) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
             PreparedStatement r = c.prepareStatement("INSERT INTO app6_prod_category_relation (prod_id, category_id) VALUES (?, ?)")) {
            for (Map<String, Object> m : products) {
                p.setString(1, (String) m.get("id"));
                p.setString(2, (String) m.get("name"));
                p.setString(3, (String) m.get("desc"));
                p.setString(4, (String) m.get("price_info"));
                p.setString(5, (String) m.get("url"));
                p.setString(6, (String) m.get("url_external"));
                p.setString(7, (String) m.get("pic_filename"));
                p.setDouble(8, ((Number) m.get("rating")).doubleValue());
                p.executeUpdate();
                r.setString(1, (String) m.get("id"));
                r.setLong(2, ((Number) m.get("category_id")).longValue());
                r.executeUpdate();
            }
        }
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTPS

    void listen(Path keystore, String address, int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** One answer: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Reply NOT_FOUND = Reply.text(404, "not found\n");

    private void handle(HttpExchange ex) {
        Reply reply;
        try {
            reply = route(ex);
        } catch (Exception e) {
            reply = Reply.text(500, "stub error: " + e + "\n");
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            // client went away
        } finally {
            log(ex, reply);
            ex.close();
        }
    }

    private synchronized void log(HttpExchange ex, Reply reply) {
        String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " "
                + ex.getRequestURI() + " -> " + reply.status + " " + reply.body.length + "\n";
        try {
            Files.writeString(work.resolve("requests.log"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // logging is best effort
        }
    }

    private Reply route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        if (path.startsWith(API)) {
            String[] seg = path.substring(API.length()).split("/", -1);
            String call = seg[0];
            if (call.equals("feedback") || call.equals("systemreport")) {
                if (seg.length != 1) {
                    return NOT_FOUND;
                }
                if (!method.equals("POST")) {
                    return Reply.text(405, "POST only\n");
                }
                byte[] body = ex.getRequestBody().readAllBytes();
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                return call.equals("feedback") ? feedback(body, type) : systemReport(body, type);
            }
            if (!method.equals("GET") && !method.equals("HEAD")) {
                return Reply.text(405, "GET only\n");
            }
            return api(seg, query);
        }
        if (!method.equals("GET") && !method.equals("HEAD")) {
            return Reply.text(405, "GET only\n");
        }
        if (path.startsWith("/digtw6/content/dbfile/")) {
            Path part = parts.get(path.substring("/digtw6/content/dbfile/".length()));
            return part == null ? NOT_FOUND : new Reply(200, "application/octet-stream", Files.readAllBytes(part));
        }
        if (path.startsWith("/digtw6/content/images/")) {
            return file(images, path.substring("/digtw6/content/images/".length()));
        }
        if (path.startsWith("/images/")) {
            return file(images, path.substring("/images/".length()));
        }
        if (path.startsWith("/digtw6/content/html/")) {
            String rel = path.substring("/digtw6/content/html/".length());
            if (rel.startsWith("product/") && rel.endsWith(".html")) {
                Reply page = productPage(rel.substring("product/".length(), rel.length() - ".html".length()));
                if (page != null) {
                    return page;
                }
            }
            return file(html, rel);
        }
        if (path.startsWith("/digtw6/schedule/")) {
            return file(html.resolve("schedule"), path.substring("/digtw6/schedule/".length()));
        }
        return NOT_FOUND;
    }

    private Reply api(String[] seg, Map<String, String> q) throws Exception {
        String call = seg[0];
        if (seg.length < 2) {
            return NOT_FOUND;
        }
        if (call.equals("online") && seg.length >= 3) {
            if (!LANGS.contains(seg[2])) {
                return NOT_FOUND;
            }
            if (seg[1].equals("guide") && seg.length == 4) {
                return guideProducts(seg[3]);
            }
            if (seg[1].equals("shop") && seg.length == 3) {
                return shopProducts(q);
            }
            return NOT_FOUND;
        }
        String lang = seg[1];
        if (!LANGS.contains(lang)) {
            return NOT_FOUND;
        }
        if (call.equals("offlinemode_areas") && seg.length == 3) {
            return offlineAreas(lang, seg[2]);
        }
        if (seg.length != 2) {
            return NOT_FOUND;
        }
        switch (call) {
            case "dbversion":
                return Reply.json(Map.of("versions", versions.get(lang)));
            case "cachedata":
                return Reply.json(Map.of("groups", picGroups(allImages(), CACHE_BASE)));
            case "home":
                return Reply.json(readJson("home.json"));
            case "curr": {
                Map<String, Object> curr = Json.obj(readJson("curr.json"));
                curr.put("lang", lang);
                return Reply.json(curr);
            }
            case "qnr":
                return Reply.json(readJson("qnr.json"));
            default:
                return NOT_FOUND;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Files and pictures

    private Object readJson(String name) throws IOException {
        return Json.parse(Files.readString(data.resolve(name)));
    }

    /** Resolves a relative path under base, refusing anything that climbs out of it. */
    private static Path inside(Path base, String rel) {
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains("\\") || Arrays.asList(rel.split("/")).contains("..")) {
            return null;
        }
        Path p = base.resolve(rel).normalize();
        return p.startsWith(base) && Files.isRegularFile(p) ? p : null;
    }

    private static Reply file(Path base, String rel) throws IOException {
        Path p = inside(base, rel);
        if (p == null) {
            return NOT_FOUND;
        }
        String n = p.getFileName().toString().toLowerCase();
        String type = n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".html") ? "text/html; charset=utf-8"
                : n.endsWith(".json") ? "application/json; charset=utf-8"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(p));
    }

    /** Relative paths ("guide/101/1.png") of every picture held, sorted. */
    private List<String> allImages() throws IOException {
        List<String> list = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(images)) {
            walk.filter(Files::isRegularFile).forEach(p -> list.add(images.relativize(p).toString().replace('\\', '/')));
        }
        list.sort(null);
        return list;
    }

    /**
     * Groups relative picture paths by folder: [{"type":"pic","basepath":base+dir+"/","items":[names]}];
     * pictures at the top have the base itself.
     */
    private static List<Object> picGroups(Iterable<String> paths, String base) {
        TreeMap<String, List<Object>> byDir = new TreeMap<>();
        for (String p : paths) {
            int slash = p.lastIndexOf('/');
            byDir.computeIfAbsent(p.substring(0, slash + 1), k -> new ArrayList<>()).add(p.substring(slash + 1));
        }
        List<Object> groups = new ArrayList<>();
        byDir.forEach((dir, items) -> {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("type", "pic");
            g.put("basepath", base + dir);
            g.put("items", items);
            groups.add(g);
        });
        return groups;
    }

    // ---------------------------------------------------------------------------------------------
    // offlinemode_areas: pictures of the spots in each area, from the built main database

    private Reply offlineAreas(String lang, String idList) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (String s : idList.split(",")) {
            if (!s.trim().isEmpty()) {
                try {
                    ids.add(Integer.parseInt(s.trim()));
                } catch (NumberFormatException e) {
                    return Reply.text(400, "bad area id: " + s + "\n");
                }
            }
        }
        List<Object> areas = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dbDir.resolve("main_" + lang + ".db"))) {
            for (int id : ids) {
                TreeSet<String> pics = new TreeSet<>();
                List<String> stations = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT gl.pic_filename, g.pic_filelist, g.pic_filelist_offlinemap, "
                        + "g.nearby_railway_list_brief FROM guide_area_relation gar JOIN app6_guide_list gl ON gl.guide_id = gar.guide_id "
                        + "LEFT JOIN app6_guide g ON g.guide_id = gar.guide_id WHERE gar.area_id = ? ORDER BY gar.guide_id")) {
                    ps.setInt(1, id);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            pics.add(rs.getString(1));
                            collect(rs.getString(2), "pic_filename", pics);
                            collect(rs.getString(3), "map_file", pics);
                            collect(rs.getString(4), "id", stations);
                        }
                    }
                }
                try (PreparedStatement ps = c.prepareStatement("SELECT json_data FROM app6_railway WHERE guide_id = ?")) {
                    for (String station : stations) {
                        try {
                            ps.setInt(1, Integer.parseInt(station));
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                Object maps = Json.obj(Json.parse(rs.getString(1))).get("pic_filelist_offlinemap");
                                collect(maps instanceof String ? (String) maps : Json.write(maps), "map_file", pics);
                            }
                        }
                    }
                }
                pics.removeIf(p -> p == null || inside(images, p) == null);
                Map<String, Object> area = new LinkedHashMap<>();
                area.put("area_id", String.valueOf(id));
                area.put("area_groups", picGroups(pics, OFFLINE_BASE));
                areas.add(area);
            }
        }
        return Reply.json(Map.of("areas", areas));
    }

    /** Adds field of every object in a JSON array text (null or bad text adds nothing). */
    private static void collect(String jsonArray, String field, java.util.Collection<String> into) {
        if (jsonArray == null) {
            return;
        }
        try {
            for (Object o : Json.arr(Json.parse(jsonArray))) {
                Object v = Json.obj(o).get(field);
                if (v != null) {
                    into.add(v.toString());
                }
            }
        } catch (RuntimeException ignored) {
            // not an array of objects
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Products (shop.json)

    private Map<String, Object> shop() throws IOException {
        return Json.obj(readJson("shop.json"));
    }

    /** Listed products plus the ones each "series" template expands to, in file order, with url set. */
    static List<Map<String, Object>> products(Map<String, Object> shop) {
        String pageBase = (String) shop.get("page_base");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : Json.arr(shop.get("products"))) {
            list.add(new LinkedHashMap<>(Json.obj(o)));
        }
        for (Object o : Json.arr(shop.getOrDefault("series", List.of()))) {
            Map<String, Object> s = Json.obj(o);
            int first = ((Number) s.get("first")).intValue();
            int count = ((Number) s.get("count")).intValue();
            int every = ((Number) s.get("external_every")).intValue();
            List<Object> ratings = Json.arr(s.get("ratings"));
            for (int k = 0; k < count; k++) {
                int n = first + k;
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", String.format((String) s.get("id"), n));
                m.put("category_id", s.get("category_id"));
                m.put("name", String.format((String) s.get("name"), n));
                m.put("desc", String.format((String) s.get("desc"), n));
                int price = ((Number) s.get("price_first")).intValue() + k * ((Number) s.get("price_step")).intValue();
                m.put("price_info", String.format((String) s.get("price_info"), price));
                m.put("url_external", k % every == 0 ? String.format((String) s.get("url_external"), n) : "");
                m.put("pic_filename", s.get("pic_filename"));
                m.put("rating", ratings.get(k % ratings.size()));
                m.put("guides", s.get("guides"));
                list.add(m);
            }
        }
        for (Map<String, Object> m : list) {
            m.put("url", pageBase + m.get("id") + ".html");
        }
        return list;
    }

    /** A product as the app reads it; the guide page parses rating from a string, the shop as a number. */
    private static Map<String, Object> productJson(Map<String, Object> p, boolean ratingAsString) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "desc", "price_info", "url", "url_external", "pic_filename"}) {
            m.put(k, p.get(k));
        }
        double rating = ((Number) p.get("rating")).doubleValue();
        m.put("rating", ratingAsString ? String.valueOf(rating) : (Object) rating);
        return m;
    }

    private Reply guideProducts(String guide) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : products(shop())) {
            for (Object g : Json.arr(p.getOrDefault("guides", List.of()))) {
                if (String.valueOf(g).equals(guide)) {
                    out.add(productJson(p, true));
                    break;
                }
            }
        }
        return Reply.json(Map.of("prod_list", out));
    }

    private Reply shopProducts(Map<String, String> q) throws IOException {
        Map<String, Object> shop = shop();
        List<Map<String, Object>> products = products(shop);
        List<Object> categories = Json.arr(shop.get("categories"));
        int offset = intParam(q.get("offset"));
        int limit = intParam(q.get("limit"));
        String keyword = q.get("query");
        String cate = q.get("cate");
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Map<String, Object>> selected = new ArrayList<>();
        if (keyword != null && !keyword.isEmpty()) {
            for (Map<String, Object> p : products) {
                if (((String) p.get("name")).contains(keyword) || ((String) p.get("desc")).contains(keyword)) {
                    selected.add(p);
                }
            }
        } else {
            long category;
            if (cate != null && !cate.isEmpty()) {
                category = intParam(cate);
            } else {
                // initial load: the category list, and the products of the last "active" category
                List<Object> list = new ArrayList<>();
                category = 0;
                for (Object o : categories) {
                    Map<String, Object> c = Json.obj(o);
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (String key : new String[] {"category_id", "parent_id", "name_ml", "display_status"}) {
                        m.put(key, c.get(key));
                    }
                    if (list.isEmpty() || "active".equals(c.get("display_status"))) {
                        category = ((Number) c.get("category_id")).longValue();
                    }
                    list.add(m);
                }
                answer.put("cate_list", list);
            }
            Map<Long, Long> parentOf = new HashMap<>();
            for (Object o : categories) {
                Map<String, Object> c = Json.obj(o);
                parentOf.put(((Number) c.get("category_id")).longValue(), ((Number) c.get("parent_id")).longValue());
            }
            for (Map<String, Object> p : products) {
                long pc = ((Number) p.get("category_id")).longValue();
                if (pc == category || parentOf.getOrDefault(pc, 0L) == category) {
                    selected.add(p);
                }
            }
        }
        List<Object> page = new ArrayList<>();
        int end = limit > 0 ? Math.min(selected.size(), offset + limit) : selected.size();
        for (int k = Math.max(0, offset); k < end; k++) {
            page.add(productJson(selected.get(k), false));
        }
        answer.put("prod_list", page);
        return Reply.json(answer);
    }

    private static int intParam(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** /digtw6/content/html/product/<id>.html: html/product/template.html filled with the product. */
    private Reply productPage(String id) throws IOException {
        for (Map<String, Object> p : products(shop())) {
            if (p.get("id").equals(id)) {
                String page = Files.readString(html.resolve("product/template.html"));
                for (String k : new String[] {"id", "name", "desc", "price_info", "pic_filename"}) {
                    page = page.replace("{{" + k + "}}", escapeHtml(String.valueOf(p.get(k))));
                }
                return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            }
        }
        return null;
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------------
    // Reports received

    private Reply feedback(byte[] body, String contentType) throws IOException {
        byte[] report = body;
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            Map<String, byte[]> partsByName = multipart(body, contentType);
            report = partsByName.get("report.json");
            if (report == null && !partsByName.isEmpty()) {
                report = partsByName.values().iterator().next();
            }
            if (report == null) {
                report = body;
            }
        }
        Path file = received.resolve("feedback-" + feedbackCount.incrementAndGet() + ".json");
        Files.write(file, report);
        boolean ok;
        try {
            ok = Json.parse(new String(report, StandardCharsets.UTF_8)) instanceof Map;
        } catch (RuntimeException e) {
            ok = false;
        }
        return Reply.json(Map.of("status", ok ? "ok" : "error"));
    }

    private Reply systemReport(byte[] body, String contentType) throws IOException {
        Path file = received.resolve("systemreport-" + reportCount.incrementAndGet() + ".txt");
        Files.write(file, body);
        Map<String, String> fields = new HashMap<>();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/")) {
            multipart(body, contentType).forEach((k, v) -> fields.put(k, new String(v, StandardCharsets.UTF_8)));
        } else {
            fields.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        boolean ok = fields.containsKey("uid") && fields.containsKey("data");
        return Reply.json(Map.of("status", ok ? "ok" : "error"));
    }

    /** Parts of a multipart body by form name, and also by file name when one is given. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        String boundary = null;
        for (String param : contentType.split(";")) {
            String t = param.trim();
            if (t.toLowerCase().startsWith("boundary=")) {
                boundary = t.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return out;
        }
        // ISO-8859-1 maps bytes 1:1, so offsets in the string are offsets in the body.
        String s = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int pos = s.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (s.startsWith("--", start)) {
                break;
            }
            int next = s.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = s.substring(start, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                byte[] content = part.substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
                String name = headerParam(headers, "name");
                String fileName = headerParam(headers, "filename");
                if (name != null) {
                    out.put(name, content);
                }
                if (fileName != null) {
                    out.putIfAbsent(fileName, content);
                }
            }
            pos = next + 2;
        }
        return out;
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String p : line.split(";")) {
                String t = p.trim();
                if (t.startsWith(key + "=")) {
                    return t.substring(key.length() + 1).replace("\"", "");
                }
            }
        }
        return null;
    }

    /** name=value pairs of a query string or form body, URL-decoded (raw text kept when it does not decode). */
    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
