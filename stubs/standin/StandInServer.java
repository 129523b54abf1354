/*
 * Stand-in for the app's API servers, which can't be had here. It serves every endpoint the app
 * requests from the small data file standin/books.json (books with chapters, categories,
 * rankings, recommended books, hot words, message lines) on 127.0.0.1 and a port chosen at start. Search filters by
 * keyword; follows and unfollows are recorded (the book site answer counts them); ad statistics
 * are accepted, reading statistics and feedback reports recorded (GET /standin/statistics and
 * /standin/reports list them: query and form values, with path and body); the font list holds the
 * data file's fonts, whose files it serves (standin/fonts/: ASCII subsets of Debian's DejaVu fonts,
 * their licence kept in each file's name table); the online parameters name this server as
 * HOST_URL; ad endpoints answer no ads and the ad-free record answers none. Answers are gzipped
 * when asked for, and the endpoints the app decodes with StringDecoder get its encoding.
 *
 * A test may change three answers with its own call, POST /standin/<name> with a JSON object
 * ({} clears it): online_params (keys and values added to the online parameters), ad_free
 * (start_time and end_time of the ad-free record) and update (the newest build: version_code,
 * version, update_log, path, new_md5; the update check offers it to a client whose version is lower).
 *
 * Alone: java -cp <classes>:<gson.jar> standin.StandInServer [port]
 * From a launcher or test: StandInServer.start() returns the base URL and sets the system
 * property reader.host, which ApiUrls reads for its hosts.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {
    /** Read by ApiUrls: the base URL its hosts point at. */
    public static final String HOST_PROPERTY = "reader.host";
    /** Set once a stand-in runs in this JVM, so start() hands out the same one. */
    private static final String BASE_PROPERTY = "standin.base";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Map<Integer, JsonObject> booksByMapping = new LinkedHashMap<>();
    private final Map<Integer, JsonObject> chaptersById = new HashMap<>();
    private final Set<Integer> followed = new HashSet<>();
    private final Map<String, Integer> users = new HashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<Map<String, String>> statistics = new ArrayList<>();
    /** What tests set through POST /standin/<name>. */
    private final Map<String, JsonObject> settings = new HashMap<>();
    private final int startTime = (int) (System.currentTimeMillis() / 1000);
    private String base;

    StandInServer() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("books.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        for (JsonElement e : data.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            booksByMapping.put(book.get("mapping_id").getAsInt(), book);
            for (JsonElement c : book.getAsJsonArray("chapters")) {
                chaptersById.put(c.getAsJsonObject().get("id").getAsInt(), c.getAsJsonObject());
            }
        }
    }

    public static synchronized String start() throws IOException {
        String running = System.getProperty(BASE_PROPERTY);
        if (running == null) {
            running = new StandInServer().listen(0);
            System.setProperty(BASE_PROPERTY, running);
            System.setProperty(HOST_PROPERTY, running);
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        String running = new StandInServer().listen(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in API server at " + running + " (start the app with -D" + HOST_PROPERTY + "=" + running + ")");
    }

    String listen(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    /** One answer: HTTP status, body bytes and content type. */
    private static final class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private Answer json(Object value) {
        return new Answer(200, gson.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Answer encoded(Object value) {
        return new Answer(200, encode(gson.toJson(value)), "text/plain; charset=utf-8");
    }

    private Answer notFound(String what) {
        return new Answer(404, gson.toJson(wrap(null, 404, "no such " + what)).getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (!body.startsWith("{")) {
                params.putAll(parseForm(body));
            }
            answer = route(exchange.getRequestURI().getPath(), params, body);
        } catch (RuntimeException e) {
            answer = new Answer(500, ("{\"status\":500,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
        byte[] out = answer.body;
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Answer route(String path, Map<String, String> params, String body) {
        String tail = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/api/v1/online_params/")) {
            return json(onlineParams());
        } else if (path.equals("/api/v1/user_info")) {
            return json(wrap(userInfo(body), 0, ""));
        } else if (path.startsWith("/api/v1/ad_free_record/")) {
            // The ad-free period a test set; else none (start and end zero).
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("user_id", toInt(tail));
            JsonObject period = setting("ad_free");
            record.put("start_time", period.has("start_time") ? period.get("start_time").getAsInt() : 0);
            record.put("end_time", period.has("end_time") ? period.get("end_time").getAsInt() : 0);
            return json(wrap(record, 0, ""));
        } else if (path.startsWith("/r/v3/default_books/")) {
            List<Object> books = new ArrayList<>();
            for (JsonObject book : booksByMapping.values()) {
                if (toInt(tail) == 0 || book.get("gender").getAsInt() == toInt(tail)) {
                    books.add(bookJson(book));
                }
            }
            return json(wrap(books, 0, ""));
        } else if (path.startsWith("/r/v3/book/")) {
            JsonObject book = booksByMapping.get(toInt(tail));
            return book == null ? notFound("book") : json(wrap(bookJson(book), 0, ""));
        } else if (path.startsWith("/r/v3/follow_book/") || path.startsWith("/r/v3/unfollow_book/")) {
            JsonObject book = findBook(toInt(tail));
            if (book == null) {
                return notFound("book");
            }
            synchronized (followed) {
                if (path.startsWith("/r/v3/follow_book/")) {
                    followed.add(book.get("mapping_id").getAsInt());
                } else {
                    followed.remove(book.get("mapping_id").getAsInt());
                }
            }
            return json(wrap(null, 0, ""));
        } else if (path.equals("/r/v3/rankings")) {
            List<Object> rankings = new ArrayList<>();
            for (JsonElement ranking : data.getAsJsonArray("rankings")) {
                rankings.add(rankingJson(ranking.getAsJsonObject()));
            }
            return json(wrap(rankings, 0, ""));
        } else if (path.startsWith("/r/v3/ranking/")) {
            for (JsonElement ranking : data.getAsJsonArray("rankings")) {
                if (ranking.getAsJsonObject().get("ranking_key").getAsString().equals(tail)) {
                    return json(wrap(rankingJson(ranking.getAsJsonObject()), 0, ""));
                }
            }
            return notFound("ranking");
        } else if (path.equals("/r/v3/categorys")) {
            List<Object> groups = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("categories")) {
                int id = e.getAsJsonObject().get("id").getAsInt();
                List<String> covers = new ArrayList<>();
                for (JsonObject book : booksByMapping.values()) {
                    if (book.get("category_id").getAsInt() == id) {
                        covers.add(coverUrl(book));
                    }
                }
                Map<String, Object> group = new LinkedHashMap<>();
                group.put("id", id);
                group.put("name", e.getAsJsonObject().get("name").getAsString());
                group.put("covers", covers);
                groups.add(group);
            }
            return json(wrap(groups, 0, ""));
        } else if (path.startsWith("/r/v3/category/")) {
            List<JsonObject> books = new ArrayList<>();
            for (JsonObject book : booksByMapping.values()) {
                if (book.get("category_id").getAsInt() == toInt(tail)) {
                    books.add(book);
                }
            }
            return json(wrap(page(books, params), 0, ""));
        } else if (path.startsWith("/r/v3/search/")) {
            return json(wrap(page(search(params.get("q")), params), 0, ""));
        } else if (path.equals("/r/v3/search_hot_word")) {
            return json(data.getAsJsonArray("hot_words"));
        } else if (path.startsWith("/t/book_suggest/")) {
            List<String> names = new ArrayList<>();
            for (JsonObject book : search(params.get("q"))) {
                names.add(book.get("name").getAsString());
            }
            return encoded(names);
        } else if (path.startsWith("/t/check_site_update")) {
            // The newest chapter of each book asked for (book_ids: server ids); unknown ids are left out.
            List<Object> briefs = new ArrayList<>();
            for (String id : String.valueOf(params.get("book_ids")).split(",")) {
                JsonObject book = findBook(toInt(id));
                if (book != null) {
                    JsonObject brief = bookJson(book);
                    brief.addProperty("book_id", book.get("id").getAsInt());
                    briefs.add(brief);
                }
            }
            return json(wrap(briefs, 0, ""));
        } else if (path.startsWith("/r/v3/message_lines/")) {
            return json(wrap(messageLines(toInt(tail)), 0, ""));
        } else if (path.startsWith("/r/v3/chapter_list/")) {
            JsonObject book = findBook(toInt(tail));
            if (book == null) {
                return notFound("book");
            }
            List<Object> chapters = new ArrayList<>();
            JsonArray list = book.getAsJsonArray("chapters");
            for (int i = 0; i < list.size(); i++) {
                JsonObject c = list.get(i).getAsJsonObject();
                Map<String, Object> chapter = new LinkedHashMap<>();
                chapter.put("id", c.get("id").getAsInt());
                chapter.put("name", c.get("name").getAsString());
                chapter.put("book_id", book.get("id").getAsInt());
                chapter.put("pos", i);
                chapter.put("word_count", c.get("content").getAsString().length());
                chapters.add(chapter);
            }
            return encoded(wrap(chapters, 0, ""));
        } else if (path.startsWith("/r/v3/chapter_detail/")) {
            JsonObject c = chaptersById.get(toInt(tail));
            if (c == null) {
                return notFound("chapter");
            }
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("name", c.get("name").getAsString());
            content.put("content", c.get("content").getAsString());
            content.put("wordNumber", c.get("content").getAsString().length());
            return encoded(content);
        } else if (path.startsWith("/t/booksite/")) {
            JsonObject book = booksByMapping.get(toInt(tail));
            return book == null ? notFound("book") : encoded(bookSites(book));
        } else if (path.startsWith("/t/similarity_books/")) {
            JsonObject book = findBook(toInt(tail));
            if (book == null) {
                return notFound("book");
            }
            List<Object> similar = new ArrayList<>();
            for (JsonObject other : booksByMapping.values()) {
                if (other != book && other.get("category_id").equals(book.get("category_id"))) {
                    similar.add(bookById(other));
                }
            }
            for (JsonObject other : booksByMapping.values()) {
                if (other != book && !other.get("category_id").equals(book.get("category_id"))) {
                    similar.add(bookById(other));
                }
            }
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("detail", similar);
            return encoded(detail);
        } else if (path.equals("/api/res/")) {
            List<Object> fonts = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("fonts")) {
                JsonObject font = e.getAsJsonObject().deepCopy();
                String file = font.remove("file").getAsString();
                font.addProperty("url", base + "/font/" + file);
                font.addProperty("preview_url", base + "/font/" + file + ".png");
                font.addProperty("file_size", fontFile(file).length);
                fonts.add(font);
            }
            return json(paged(fonts));
        } else if (path.startsWith("/font/")) {
            byte[] font = fontFile(tail.replace(".png", ""));
            if (font == null) {
                return notFound("font");
            }
            return tail.endsWith(".png") ? solid(240, 80, 0xE0E0E0) : new Answer(200, font, "font/ttf");
        } else if (path.startsWith("/api/generalize")) {
            // No ads, no promoted apps.
            return json(paged(new ArrayList<>()));
        } else if (path.equals("/api/user_report/")) {
            synchronized (reports) {
                reports.add(params);
            }
            return json(wrap(null, 0, ""));
        } else if (path.equals("/standin/reports")) {
            synchronized (reports) {
                return json(new ArrayList<>(reports));
            }
        } else if (path.startsWith("/st/v1/")) {
            // Reading statistics: recorded.
            Map<String, String> record = new LinkedHashMap<>(params);
            record.put("path", path);
            record.put("body", body);
            synchronized (statistics) {
                statistics.add(record);
            }
            return json(wrap(null, 0, ""));
        } else if (path.equals("/standin/statistics")) {
            synchronized (statistics) {
                return json(new ArrayList<>(statistics));
            }
        } else if (path.startsWith("/api/ad_") || path.equals("/api/advertise_statistics")) {
            // Statistics and reports: accepted.
            return json(wrap(null, 0, ""));
        } else if (path.equals("/r/v1/check_update")) {
            // A build newer than the client's version, if one is set; else this is the newest.
            JsonObject offer = setting("update");
            boolean newer = offer.has("version_code") && offer.get("version_code").getAsInt() > toInt(params.get("version"));
            JsonObject update = newer ? offer.deepCopy() : new JsonObject();
            update.remove("version_code");
            update.addProperty("update", newer ? "Yes" : "No");
            update.addProperty("delta", false);
            return json(update);
        } else if (path.startsWith("/standin/")) {
            synchronized (settings) {
                settings.put(tail, gson.fromJson(body, JsonObject.class));
            }
            return json(wrap(null, 0, ""));
        } else if (path.startsWith("/cover/")) {
            return cover(toInt(tail.replace(".png", "")));
        }
        return notFound("endpoint");
    }

    /** A test's setting, or an empty object. */
    private JsonObject setting(String name) {
        synchronized (settings) {
            JsonObject value = settings.get(name);
            return value != null ? value : new JsonObject();
        }
    }

    private Map<String, Object> wrap(Object payload, int status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("cur_time", (int) (System.currentTimeMillis() / 1000));
        answer.put("message", message);
        answer.put("data", payload);
        return answer;
    }

    private Map<String, Object> paged(List<Object> results) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 0);
        answer.put("count", results.size());
        answer.put("next", null);
        answer.put("previous", null);
        answer.put("results", results);
        return answer;
    }

    private List<KeyValue> onlineParams() {
        List<KeyValue> values = new ArrayList<>();
        values.add(new KeyValue("HOST_URL", base, "API host"));
        // The shelf's recommend tile (id -10) and its list (the data file's recommended books), as shelf-book JSON.
        List<Object> books = new ArrayList<>();
        for (JsonElement id : data.getAsJsonArray("recommended")) {
            JsonObject book = booksByMapping.get(id.getAsInt());
            Map<String, Object> shelfBook = new LinkedHashMap<>();
            shelfBook.put("remoteId", book.get("id").getAsInt());
            shelfBook.put("mappingId", book.get("mapping_id").getAsInt());
            shelfBook.put("bookName", book.get("name").getAsString());
            shelfBook.put("author", book.get("author").getAsString());
            shelfBook.put("intro", book.get("intro").getAsString());
            shelfBook.put("imageUrl", coverUrl(book));
            shelfBook.put("lastChapter", bookJson(book).get("latest_chapter_name").getAsString());
            shelfBook.put("fileType", "在线");
            shelfBook.put("online", true);
            books.add(shelfBook);
        }
        Map<String, Object> cover = new LinkedHashMap<>();
        cover.put("id", -10);
        cover.put("bookName", "精品推荐");
        cover.put("imageUrl", coverUrl(booksByMapping.values().iterator().next()));
        values.add(new KeyValue("read_recommend_enable_param", "true", "recommend tile on"));
        values.add(new KeyValue("read_recommend_cover_param", gson.toJson(cover), "recommend tile"));
        values.add(new KeyValue("read_recommend_books_param", gson.toJson(books), "recommended books"));
        for (Map.Entry<String, JsonElement> e : setting("online_params").entrySet()) {
            values.add(new KeyValue(e.getKey(), e.getValue().getAsString(), "set by a test"));
        }
        return values;
    }

    /** The key, value, desc triple of one online parameter. */
    private static final class KeyValue {
        final String key;
        final String value;
        final String desc;

        KeyValue(String key, String value, String desc) {
            this.key = key;
            this.value = value;
            this.desc = desc;
        }
    }

    private Map<String, Object> userInfo(String body) {
        JsonObject params = body.startsWith("{") ? gson.fromJson(body, JsonObject.class) : new JsonObject();
        String uuid = params.has("uuid") ? params.get("uuid").getAsString() : "";
        int id;
        synchronized (users) {
            id = users.computeIfAbsent(uuid, k -> users.size() + 1);
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id);
        user.put("invite_code", String.format(Locale.ROOT, "%06d", id));
        user.put("gender", params.has("gender") ? toInt(params.get("gender").getAsString()) : 0);
        return user;
    }

    private JsonObject findBook(int id) {
        for (JsonObject book : booksByMapping.values()) {
            if (book.get("id").getAsInt() == id || book.get("mapping_id").getAsInt() == id) {
                return book;
            }
        }
        return null;
    }

    private List<JsonObject> search(String q) {
        List<JsonObject> found = new ArrayList<>();
        String keyword = q == null ? "" : q.trim();
        for (JsonObject book : booksByMapping.values()) {
            if (!keyword.isEmpty() && (book.get("name").getAsString().contains(keyword)
                    || book.get("author").getAsString().contains(keyword)
                    || book.get("tags").getAsString().contains(keyword))) {
                found.add(book);
            }
        }
        return found;
    }

    /** Page p (from 1) of psize books. */
    private List<Object> page(List<JsonObject> books, Map<String, String> params) {
        int p = Math.max(1, params.containsKey("p") ? toInt(params.get("p")) : 1);
        int size = Math.max(1, params.containsKey("psize") ? toInt(params.get("psize")) : 20);
        List<Object> page = new ArrayList<>();
        for (int i = (p - 1) * size; i < Math.min(books.size(), p * size); i++) {
            page.add(bookJson(books.get(i)));
        }
        return page;
    }

    private String coverUrl(JsonObject book) {
        return base + "/cover/" + book.get("mapping_id").getAsInt() + ".png";
    }

    private JsonObject bookJson(JsonObject book) {
        JsonObject out = book.deepCopy();
        out.remove("chapters");
        out.remove("category_id");
        JsonArray chapters = book.getAsJsonArray("chapters");
        JsonObject last = chapters.get(chapters.size() - 1).getAsJsonObject();
        int words = 0;
        for (JsonElement c : chapters) {
            words += c.getAsJsonObject().get("content").getAsString().length();
        }
        out.addProperty("cover", coverUrl(book));
        out.addProperty("latest_chapter_name", last.get("name").getAsString());
        out.addProperty("latest_chapter_id", last.get("id").getAsString());
        out.addProperty("latest_chapter_time", startTime);
        out.addProperty("chapter_count", chapters.size());
        out.addProperty("word_count", words);
        out.addProperty("source_id", "standin");
        out.addProperty("source_name", "stand-in");
        out.addProperty("source_type", 0);
        return out;
    }

    private Map<String, Object> rankingJson(JsonObject ranking) {
        List<Object> books = new ArrayList<>();
        for (JsonElement id : ranking.getAsJsonArray("books")) {
            books.add(bookJson(booksByMapping.get(id.getAsInt())));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("ranking_key", ranking.get("ranking_key").getAsString());
        out.put("ranking_name", ranking.get("ranking_name").getAsString());
        out.put("books", books);
        return out;
    }

    private List<Object> messageLines(int gender) {
        List<Object> threads = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("message_lines")) {
            JsonObject thread = e.getAsJsonObject();
            if (gender != 0 && thread.get("gender").getAsInt() != 0 && thread.get("gender").getAsInt() != gender) {
                continue;
            }
            List<Object> lines = new ArrayList<>();
            for (JsonElement l : thread.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                JsonObject book = booksByMapping.get(line.get("mapping_id").getAsInt());
                int index = line.get("chapter_index").getAsInt();
                String content = book.getAsJsonArray("chapters").get(index).getAsJsonObject().get("content").getAsString();
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("id", line.get("id").getAsInt());
                message.put("book", bookJson(book));
                message.put("cover", coverUrl(book));
                message.put("intro", content.split("\n")[0]);
                message.put("chapter_index", index);
                message.put("pos", 0);
                message.put("group_id", thread.get("id").getAsInt());
                message.put("show_mode", line.get("show_mode").getAsInt());
                message.put("read_mode", 0);
                lines.add(message);
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", thread.get("id").getAsInt());
            out.put("name", thread.get("name").getAsString());
            out.put("created_at", startTime);
            out.put("gender", thread.get("gender").getAsInt());
            out.put("message_lines", lines);
            threads.add(out);
        }
        return threads;
    }

    private Map<String, Object> bookSites(JsonObject book) {
        JsonArray chapters = book.getAsJsonArray("chapters");
        Map<String, Object> site = new LinkedHashMap<>();
        site.put("id", 1);
        site.put("domain", base.substring(base.indexOf("//") + 2));
        site.put("link", base + "/r/v3/book/" + book.get("mapping_id").getAsInt());
        site.put("gmt_modified", "");
        site.put("chapter_count", chapters.size());
        site.put("last_chapter_name", chapters.get(chapters.size() - 1).getAsJsonObject().get("name").getAsString());
        site.put("last_chapter_link", "");
        List<Object> sites = new ArrayList<>();
        sites.add(site);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("_id", book.get("mapping_id").getAsInt());
        out.put("title", book.get("name").getAsString());
        out.put("author", book.get("author").getAsString());
        out.put("cover", coverUrl(book));
        out.put("shortIntro", book.get("intro").getAsString());
        out.put("longIntro", book.get("intro").getAsString());
        out.put("category", book.get("category").getAsString());
        out.put("publishStatus", book.get("state").getAsInt() == 1 ? "连载" : "完结");
        synchronized (followed) {
            out.put("follow_count", followed.contains(book.get("mapping_id").getAsInt()) ? 1 : 0);
        }
        out.put("booksites", sites);
        return out;
    }

    /** A "you may also like" entry: type 0 opens the book page by its mapping id. */
    private Map<String, Object> bookById(JsonObject book) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", book.get("mapping_id").getAsInt());
        out.put("title", book.get("name").getAsString());
        out.put("type", 0);
        out.put("cover", coverUrl(book));
        return out;
    }

    /** A cover placeholder: one solid colour per book. */
    private Answer cover(int mappingId) {
        if (!booksByMapping.containsKey(mappingId)) {
            return notFound("cover");
        }
        return solid(120, 160, Color.HSBtoRGB((mappingId % 7) / 7f, 0.45f, 0.75f));
    }

    /** A placeholder picture: one solid colour. */
    private static Answer solid(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(200, png.toByteArray(), "image/png");
    }

    /** A font file of the data file's fonts (standin/fonts/), or null. */
    private static byte[] fontFile(String name) {
        try (InputStream in = StandInServer.class.getResourceAsStream("fonts/" + name)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The inverse of the app's StringDecoder.decode: bytes 33..126 are shifted by
     * position * (key - 33) + 3 * length, wrapping within 33..126, and the key byte is appended.
     * Payloads are padded to 32 bytes, below which a '~' would not come back.
     */
    static byte[] encode(String json) {
        StringBuilder padded = new StringBuilder(json);
        while (padded.toString().getBytes(StandardCharsets.UTF_8).length < 32) {
            padded.append(' ');
        }
        byte[] in = padded.toString().getBytes(StandardCharsets.UTF_8);
        byte key = '(';
        int ctrl = key - 33;
        byte[] out = new byte[in.length + 1];
        for (int i = 0; i < in.length; i++) {
            int c = in[i];
            if (c < 33 || c > 126) {
                out[i] = in[i];
            } else {
                long shift = (long) i * ctrl + 3L * in.length;
                out[i] = (byte) (c + shift <= 126 ? c + shift : 33 + ((shift - (126 - c)) % 94));
            }
        }
        out[in.length] = key;
        return out;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // not a form: ignored
            }
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
