/*
 * Stands in for the app's own server (the RHttpClient base URL) and for its file hosts
 * d.scripture-audio.example, d.songs.example and media.example. One HTTP server on 127.0.0.1
 * serves them all, routed by path: the API paths below, anything else is a file under
 * data/files/<path>. Plans, books, Bible/song updates and files come from the data folder
 * (system property stubserver.data, default stubs/server/data); accounts, favourites, notes and
 * user plans are kept in memory while it runs.
 * Authenticated calls (*) carry the headers X-Token and X-Uid (as RHttpClient sends them), else 401.
 * API: POST /account/register, GET /account/send_verify_email, GET /account/verify, POST /user/login,
 * GET /fav|note/batchUpdate?rev= (*), POST /fav|note/batchCommit (*), GET /bible/up?rev=, GET /book/list,
 * GET /book/book/<id>[/update?time=], GET /plan/tags, /plan/tag/<id>, /plan/search/<word>,
 * /plan/start/<uuid>, POST /plan/create (*), POST /plan/batchUpdate (*), POST /plan/batchCommit (*).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request runs on a thread of the cached pool, but handle works out the answer while holding
 * the lock on the server, so api and every method it reaches see the in-memory maps one request at
 * a time. api returns a JSON tree, a String or null, and null hands the path to serveFile, which
 * answers only files whose canonical path lies inside the files folder. An HttpError becomes its
 * own status with its message as a JSON string, and any other runtime exception becomes a 500.
 * plans.json, books.json and bible_up.json are read once in the constructor, so changes to them
 * show only after a restart, and all that the API stores is lost with the process.
 */
public class StubServer {

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File files;
    private final JsonArray tags;
    private final JsonArray books;
    private final JsonObject bibleUp;

    /** "<platform>:<platformUid>" -> account */
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> verifyLinks = new HashMap<>();
    /** "fav <uid>" / "note <uid>" -> synced records */
    private final Map<String, Store> stores = new HashMap<>();
    /** plan uuid -> plan (without items); plan uuid -> item uuid -> item */
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> planItems = new HashMap<>();
    /** "<uid> <plan uuid>" -> user plan; "<uid> <plan uuid>" -> plan item uuid -> user plan item */
    private final Map<String, JsonObject> userPlans = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> userPlanItems = new HashMap<>();

    private static class Account {
        String platform, platformUid, pwd, code, name, avatar;
        boolean verified;
        final String uid = uuid32(), token = uuid32();
    }

    private static class Store {
        int rev;
        final LinkedHashMap<String, JsonObject> items = new LinkedHashMap<>();
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private volatile boolean logRequests;

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        server.logRequests = true;
        System.out.println("stub server on http://127.0.0.1:" + server.port() + "/ (Ctrl-C stops it)");
    }

    /** Port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
    }

    private StubServer(int port, File data) throws IOException {
        files = new File(data, "files").getCanonicalFile();
        JsonObject planData = read(new File(data, "plans.json")).getAsJsonObject();
        tags = planData.getAsJsonArray("tags");
        for (JsonElement e : planData.getAsJsonArray("plans")) loadPlan(e.getAsJsonObject());
        books = read(new File(data, "books.json")).getAsJsonArray();
        bibleUp = read(new File(data, "bible_up.json")).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last verification link logged for this e-mail address, or null. */
    public synchronized String verifyLink(String email) {
        return verifyLinks.get(email.toLowerCase());
    }

    private static JsonElement read(File f) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** A plan of the data folder: its "days" become plan items, due dates are set when served. */
    private void loadPlan(JsonObject p) {
        String uuid = p.get("uuid").getAsString();
        JsonArray days = p.remove("days").getAsJsonArray();
        p.addProperty("slug", uuid);
        p.addProperty("totalDays", days.size());
        p.addProperty("startType", 0);
        p.addProperty("status", 1);
        p.addProperty("rev", 1);
        if (!p.has("code")) p.addProperty("code", uuid.substring(0, 6));
        Map<String, JsonObject> items = new LinkedHashMap<>();
        for (int i = 0; i < days.size(); i++) {
            JsonObject item = days.get(i).getAsJsonObject();
            item.addProperty("uuid", uuid + "-" + (i + 1));
            item.addProperty("planUuid", uuid);
            item.addProperty("status", 1);
            item.addProperty("rev", 1);
            items.put(uuid + "-" + (i + 1), item);
        }
        plans.put(uuid, p);
        planItems.put(uuid, items);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (logRequests) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = null;
            String type = "application/json; charset=UTF-8";
            synchronized (this) {
                Object reply = api(ex, path, parseForm(ex.getRequestURI().getRawQuery()));
                if (reply instanceof String && (path.equals("/plan/create") || path.equals("/account/verify"))) {
                    type = "text/plain; charset=UTF-8";
                    body = ((String) reply).getBytes(StandardCharsets.UTF_8);
                } else if (reply != null) {
                    body = toJson(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                serveFile(ex, path);
            } else {
                send(ex, 200, type, body);
            }
        } catch (HttpError e) {
            sendJson(ex, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The answer of an API path, or null when the path is not one (then it is a file). */
    private Object api(HttpExchange ex, String path, Map<String, String> query) throws IOException, HttpError {
        String[] seg = path.substring(1).split("/", -1);
        boolean post = "POST".equals(ex.getRequestMethod());
        switch (path) {
            case "/account/register":
                return post ? register(ex, parseForm(new String(body(ex), StandardCharsets.UTF_8))) : null;
            case "/account/send_verify_email":
                return sendVerifyEmail(ex, account("RENVARIO", query.get("email")));
            case "/account/verify":
                return verify(query.get("email"), query.get("code"));
            case "/user/login":
                return post ? login(jsonBody(ex).getAsJsonObject()) : null;
            case "/fav/batchUpdate":
            case "/note/batchUpdate":
                return batchUpdate(store(seg[0], auth(ex)), intOf(query.get("rev"), 0));
            case "/fav/batchCommit":
            case "/note/batchCommit":
                return post ? batchCommit(store(seg[0], auth(ex)), jsonBody(ex).getAsJsonArray()) : null;
            case "/bible/up":
                return bibleUp(query.get("rev"));
            case "/book/list":
                return bookList();
            case "/plan/tags":
                return tagList(null);
            case "/plan/create":
                return post ? createPlan(auth(ex), jsonBody(ex).getAsJsonObject()) : null;
            case "/plan/batchUpdate":
                return post ? planBatchUpdate(auth(ex), jsonBody(ex).getAsJsonArray()) : null;
            case "/plan/batchCommit":
                return post ? planBatchCommit(auth(ex), jsonBody(ex).getAsJsonArray()) : null;
        }
        if (seg.length == 3 && seg[0].equals("book") && seg[1].equals("book")) return articles(seg[2], null);
        if (seg.length == 4 && seg[0].equals("book") && seg[1].equals("book") && seg[3].equals("update")) {
            return articles(seg[2], query.get("time") == null ? "" : query.get("time"));
        }
        if (seg.length == 3 && seg[0].equals("plan")) {
            switch (seg[1]) {
                case "tag":
                    return tagResponse(seg[2]);
                case "search":
                    return searchPlans(seg[2]);
                case "start":
                    return startPlan(seg[2]);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- accounts

    private Account account(String platform, String platformUid) {
        if (platformUid == null) return null;
        return accounts.get(platform + ":" + ("RENVARIO".equals(platform) ? platformUid.toLowerCase() : platformUid));
    }

    private Account auth(HttpExchange ex) throws HttpError {
        String uid = ex.getRequestHeaders().getFirst("X-Uid"), token = ex.getRequestHeaders().getFirst("X-Token");
        for (Account a : accounts.values()) {
            if (a.uid.equals(uid) && a.token.equals(token)) return a;
        }
        throw new HttpError(401, "not logged in");
    }

    /** Form email, pwd (SHA-1 hex of the password): a new, unverified account and a verify mail. */
    private String register(HttpExchange ex, Map<String, String> form) throws HttpError {
        String email = form.get("email"), pwd = form.get("pwd");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || pwd == null || !pwd.matches("[0-9a-fA-F]{40}")) {
            throw new HttpError(400, "bad request");
        }
        Account a = account("RENVARIO", email);
        if (a != null && a.verified) throw new HttpError(409, "email used");
        if (a == null) {
            a = new Account();
            a.platform = "RENVARIO";
            a.platformUid = email.toLowerCase();
            a.name = email.substring(0, email.indexOf('@'));
            accounts.put("RENVARIO:" + a.platformUid, a);
        }
        a.pwd = pwd.toLowerCase();
        return sendVerifyEmail(ex, a);
    }

    /** "Sends" the mail by logging its link. */
    private String sendVerifyEmail(HttpExchange ex, Account a) throws HttpError {
        if (a == null) throw new HttpError(404, "no such account");
        a.code = uuid32();
        String link = "http://" + ex.getRequestHeaders().getFirst("Host") + "/account/verify?email="
                + URLEncoder.encode(a.platformUid, StandardCharsets.UTF_8) + "&code=" + a.code;
        verifyLinks.put(a.platformUid, link);
        System.out.println("verify mail to " + a.platformUid + ": " + link);
        return "mail sent";
    }

    private String verify(String email, String code) throws HttpError {
        Account a = account("RENVARIO", email);
        if (a == null || a.code == null || !a.code.equals(code)) throw new HttpError(404, "unknown link");
        a.verified = true;
        return a.platformUid + " verified";
    }

    /**
     * LoginRequest: platform, platformUid, accessToken (SHA-1 of the password for RENVARIO), and
     * for other platforms optionally name and avatar; their first login registers the uid.
     */
    private JsonObject login(JsonObject req) throws HttpError {
        String platform = str(req, "platform"), platformUid = str(req, "platformUid"), token = str(req, "accessToken");
        if (platform == null || platformUid == null) throw new HttpError(400, "bad request");
        Account a = account(platform, platformUid);
        if ("RENVARIO".equals(platform)) {
            if (a == null || !a.verified) throw new HttpError(404, "not registered or not verified");
            if (!a.pwd.equalsIgnoreCase(String.valueOf(token))) throw new HttpError(403, "wrong password");
        } else if (a == null) {
            a = new Account();
            a.platform = platform;
            a.platformUid = platformUid;
            a.name = str(req, "name") != null ? str(req, "name") : platformUid;
            a.avatar = str(req, "avatar");
            a.verified = true;
            accounts.put(platform + ":" + platformUid, a);
        }
        JsonObject user = new JsonObject();
        user.addProperty("token", a.token);
        user.addProperty("uid", a.uid);
        user.addProperty("name", a.name);
        user.addProperty("avatar", a.avatar);
        return user;
    }

    // ---------------------------------------------------------------- favourites and notes

    private Store store(String kind, Account a) {
        return stores.computeIfAbsent(kind + " " + a.uid, k -> new Store());
    }

    /** Records changed after revision rev, oldest first; deletions carry status 2. */
    private JsonArray batchUpdate(Store store, int rev) {
        JsonArray out = new JsonArray();
        for (JsonObject o : store.items.values()) {
            if (o.get("rev").getAsInt() > rev) out.add(o);
        }
        return out;
    }

    /** Each record gets the next revision; answered with status 0, or -1 for a deletion. */
    private JsonArray batchCommit(Store store, JsonArray records) {
        JsonArray out = new JsonArray();
        for (JsonElement e : records) {
            JsonObject o = e.getAsJsonObject();
            String uuid = o.get("uuid").getAsString();
            o.addProperty("rev", ++store.rev);
            store.items.remove(uuid);
            store.items.put(uuid, o);
            out.add(commitResponse(uuid, store.rev, intOf(str(o, "status"), 0)));
        }
        return out;
    }

    private static JsonObject commitResponse(String uuid, int rev, int status) {
        JsonObject r = new JsonObject();
        r.addProperty("uuid", uuid);
        r.addProperty("rev", rev);
        r.addProperty("status", status == 2 ? -1 : 0);
        return r;
    }

    // ---------------------------------------------------------------- Bible, songs, books

    /** rev = "<verse rev>|<song rev>": the verse and song changes above them. */
    private JsonObject bibleUp(String rev) throws IOException, HttpError {
        String[] revs = rev == null ? new String[0] : rev.split("\\|");
        if (revs.length != 2) throw new HttpError(400, "rev must be <verses>|<songs>");
        JsonObject out = new JsonObject();
        out.add("verses", newer(bibleUp.getAsJsonArray("verses"), intOf(revs[0], 0)));
        JsonArray songs = newer(bibleUp.getAsJsonArray("songs"), intOf(revs[1], 0));
        for (JsonElement e : songs) {
            JsonObject s = e.getAsJsonObject();
            File mp3 = new File(files, "bible_songs/" + s.get("songId").getAsInt() + ".mp3");
            if (!s.has("md5") && mp3.exists()) s.addProperty("md5", md5(mp3));
        }
        out.add("songs", songs);
        return out;
    }

    private static JsonArray newer(JsonArray rows, int rev) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            if (e.getAsJsonObject().get("rev").getAsInt() > rev) out.add(e.getAsJsonObject().deepCopy());
        }
        return out;
    }

    private JsonArray bookList() {
        JsonArray out = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.remove("articles");
            out.add(b);
        }
        return out;
    }

    /** All articles of a book, or with since given only those edited after it. */
    private JsonArray articles(String bookId, String since) throws HttpError {
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            if (!b.get("id").getAsString().equals(bookId)) continue;
            JsonArray out = new JsonArray();
            for (JsonElement a : b.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject().deepCopy();
                article.addProperty("bookId", b.get("id").getAsInt());
                if (since == null || article.get("lastEditTime").getAsString().compareTo(since) > 0) out.add(article);
            }
            return out;
        }
        throw new HttpError(404, "no such book");
    }

    // ---------------------------------------------------------------- plans

    private boolean visible(JsonObject plan) {
        return intOf(str(plan, "status"), 1) != 2;
    }

    private boolean tagged(JsonObject plan, String tagId) {
        for (String t : String.valueOf(str(plan, "tags")).split(",")) {
            if (t.trim().equals(tagId)) return true;
        }
        return false;
    }

    /** Tags under parent (null: the top level), each with the number of plans in it and its sub-tags. */
    private JsonArray tagList(String parent) {
        JsonArray out = new JsonArray();
        for (JsonElement e : tags) {
            JsonObject t = e.getAsJsonObject();
            if (parent == null ? t.has("parent") : !parent.equals(str(t, "parent"))) continue;
            Set<String> ids = new HashSet<>();
            ids.add(str(t, "id"));
            for (JsonElement c : tags) {
                if (str(t, "id").equals(str(c.getAsJsonObject(), "parent"))) ids.add(str(c.getAsJsonObject(), "id"));
            }
            int count = 0;
            for (JsonObject p : plans.values()) {
                for (String id : ids) {
                    if (visible(p) && tagged(p, id)) {
                        count++;
                        break;
                    }
                }
            }
            JsonObject tag = new JsonObject();
            tag.addProperty("id", t.get("id").getAsInt());
            tag.addProperty("name", str(t, "name"));
            tag.addProperty("count", count);
            out.add(tag);
        }
        return out;
    }

    private JsonObject tagResponse(String tagId) throws HttpError {
        boolean known = false;
        for (JsonElement e : tags) known |= tagId.equals(str(e.getAsJsonObject(), "id"));
        if (!known) throw new HttpError(404, "no such tag");
        JsonArray list = new JsonArray();
        for (JsonObject p : plans.values()) {
            if (visible(p) && tagged(p, tagId)) list.add(p);
        }
        JsonObject out = new JsonObject();
        out.add("tags", tagList(tagId));
        out.add("plans", list);
        return out;
    }

    /** Plans whose name, description or contributor contains the word, or whose code it is. */
    private JsonArray searchPlans(String word) {
        JsonArray out = new JsonArray();
        String w = word.toLowerCase();
        for (JsonObject p : plans.values()) {
            String text = (str(p, "name") + " " + str(p, "desc") + " " + str(p, "contributor")).toLowerCase();
            if (visible(p) && (text.contains(w) || w.equals(str(p, "code")))) out.add(p);
        }
        return out;
    }

    /** The plan with its items, due from today on unless they carry their own dates. */
    private JsonObject startPlan(String uuid) throws HttpError {
        JsonObject p = plans.get(uuid);
        if (p == null || !visible(p)) throw new HttpError(404, "no such plan");
        JsonObject out = p.deepCopy();
        out.add("planItems", itemsAfter(uuid, -1, LocalDate.now()));
        return out;
    }

    private JsonArray itemsAfter(String planUuid, int rev, LocalDate start) {
        JsonArray out = new JsonArray();
        int day = 0;
        for (JsonObject item : planItems.get(planUuid).values()) {
            if (item.get("rev").getAsInt() > rev) {
                JsonObject i = item.deepCopy();
                if (str(i, "duedate") == null) i.addProperty("duedate", start.plusDays(day).toString());
                out.add(i);
            }
            day++;
        }
        return out;
    }

    /** A user's own plan, with items: stored (anyone can find it) and answered with its short code. */
    private String createPlan(Account a, JsonObject plan) throws HttpError {
        String uuid = str(plan, "uuid");
        JsonObject old = uuid == null ? null : plans.get(uuid);
        if (uuid == null || old != null && !a.uid.equals(str(old, "owner"))) throw new HttpError(403, "not your plan");
        String code = old != null ? str(old, "code") : null;
        while (code == null || old == null && searchPlans(code).size() > 0) code = uuid32().substring(0, 6);
        JsonArray items = plan.has("planItems") ? plan.remove("planItems").getAsJsonArray() : new JsonArray();
        plan.addProperty("code", code);
        plan.addProperty("owner", a.uid);
        plan.addProperty("rev", old == null ? 1 : old.get("rev").getAsInt() + 1);
        if (str(plan, "status") == null) plan.addProperty("status", 1);
        plans.put(uuid, plan);
        Map<String, JsonObject> stored = planItems.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        int rev = maxRev(stored.values());
        for (JsonElement e : items) {
            JsonObject i = e.getAsJsonObject();
            i.addProperty("planUuid", uuid);
            i.addProperty("rev", ++rev);
            stored.put(str(i, "uuid"), i);
        }
        return code;
    }

    /** Above the stored revision, and at least the one the client proposes (its own + 1). */
    private static int nextRev(int stored, JsonObject sent) {
        return Math.max(stored + 1, intOf(str(sent, "rev"), 0));
    }

    private static int maxRev(Iterable<JsonObject> rows) {
        int max = 0;
        for (JsonObject o : rows) max = Math.max(max, intOf(str(o, "rev"), 0));
        return max;
    }

    private Map<String, JsonObject> userItems(Account a, String planUuid) {
        return userPlanItems.computeIfAbsent(a.uid + " " + planUuid, k -> new LinkedHashMap<>());
    }

    /**
     * One PlanBatchUpdateResponse per PlanBatchUpdateRequest, in order, holding what changed
     * above the sent revisions; then one more per plan the user started or owns that the
     * requests did not name (e.g. on a new device), with everything.
     */
    private JsonArray planBatchUpdate(Account a, JsonArray requests) {
        JsonArray out = new JsonArray();
        Set<String> named = new HashSet<>();
        for (JsonElement e : requests) {
            JsonObject r = e.getAsJsonObject();
            named.add(str(r, "planUuid"));
            out.add(planChanges(a, str(r, "planUuid"), intOf(str(r, "planRev"), 0), intOf(str(r, "planItemsRev"), 0),
                    intOf(str(r, "userPlanRev"), 0), intOf(str(r, "userPlanItemsRev"), 0)));
        }
        for (JsonObject p : plans.values()) {
            String uuid = str(p, "uuid");
            if (!named.contains(uuid) && visible(p) && (a.uid.equals(str(p, "owner")) || userPlans.containsKey(a.uid + " " + uuid))) {
                out.add(planChanges(a, uuid, -1, -1, -1, -1));
            }
        }
        return out;
    }

    private JsonObject planChanges(Account a, String planUuid, int planRev, int itemsRev, int userPlanRev, int userItemsRev) {
        JsonObject out = new JsonObject();
        JsonObject plan = plans.get(planUuid);
        JsonObject userPlan = userPlans.get(a.uid + " " + planUuid);
        if (plan != null) {
            if (plan.get("rev").getAsInt() > planRev) out.add("plan", plan);
            LocalDate start = LocalDate.now();
            try {
                if (userPlan != null && str(userPlan, "startDay") != null) start = LocalDate.parse(str(userPlan, "startDay").substring(0, 10));
            } catch (RuntimeException ignored) {
                // a start day in another format: due from today
            }
            JsonArray items = itemsAfter(planUuid, itemsRev, start);
            if (items.size() > 0) out.add("planItems", items);
        }
        if (userPlan != null && userPlan.get("rev").getAsInt() > userPlanRev) out.add("userPlan", userPlan);
        JsonArray userItems = newer(toArray(userItems(a, planUuid).values()), userItemsRev);
        if (userItems.size() > 0) out.add("userPlanItems", userItems);
        return out;
    }

    private static JsonArray toArray(Iterable<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) out.add(o);
        return out;
    }

    /**
     * Stores the plan and items (only the owner's, or a new plan), the user plan and its items,
     * each at the next revision of its kind; one CommitResponse per record (the uuid of a user
     * plan is its planUuid, of a user plan item its planItemUuid).
     */
    private JsonArray planBatchCommit(Account a, JsonArray requests) {
        JsonArray out = new JsonArray();
        for (JsonElement e : requests) {
            JsonObject r = e.getAsJsonObject();
            JsonObject plan = obj(r, "plan");
            if (plan != null) {
                String uuid = str(plan, "uuid");
                JsonObject old = plans.get(uuid);
                if (old == null || a.uid.equals(str(old, "owner"))) {
                    JsonObject stored = old != null && intOf(str(plan, "status"), 0) == 2 ? old : plan;
                    stored.addProperty("status", intOf(str(plan, "status"), 1));
                    stored.addProperty("owner", a.uid);
                    stored.addProperty("rev", nextRev(old == null ? 0 : old.get("rev").getAsInt(), plan));
                    if (old != null && str(stored, "code") == null) stored.addProperty("code", str(old, "code"));
                    stored.remove("planItems");
                    plans.put(uuid, stored);
                    planItems.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
                    out.add(commitResponse(uuid, stored.get("rev").getAsInt(), intOf(str(plan, "status"), 0)));
                }
            }
            for (JsonElement i : arr(r, "planItems")) {
                JsonObject item = i.getAsJsonObject();
                String planUuid = str(item, "planUuid");
                for (Map.Entry<String, Map<String, JsonObject>> en : planItems.entrySet()) {
                    if (planUuid == null && en.getValue().containsKey(str(item, "uuid"))) planUuid = en.getKey();
                }
                JsonObject owner = planUuid == null ? null : plans.get(planUuid);
                if (owner == null || !a.uid.equals(str(owner, "owner"))) continue;
                Map<String, JsonObject> items = planItems.get(planUuid);
                int rev = nextRev(maxRev(items.values()), item);
                JsonObject old = items.remove(str(item, "uuid"));
                JsonObject stored = old != null && intOf(str(item, "status"), 0) == 2 ? old : item;
                stored.addProperty("status", intOf(str(item, "status"), 1));
                stored.addProperty("planUuid", planUuid);
                stored.addProperty("rev", rev);
                items.put(str(item, "uuid"), stored);
                out.add(commitResponse(str(item, "uuid"), stored.get("rev").getAsInt(), intOf(str(item, "status"), 0)));
            }
            JsonObject userPlan = obj(r, "userPlan");
            if (userPlan != null) {
                String key = a.uid + " " + str(userPlan, "planUuid");
                JsonObject old = userPlans.get(key);
                userPlan.addProperty("uid", a.uid);
                userPlan.addProperty("rev", nextRev(old == null ? 0 : old.get("rev").getAsInt(), userPlan));
                userPlans.put(key, userPlan);
                out.add(commitResponse(str(userPlan, "planUuid"), userPlan.get("rev").getAsInt(), intOf(str(userPlan, "status"), 0)));
            }
            for (JsonElement i : arr(r, "userPlanItems")) {
                JsonObject item = i.getAsJsonObject();
                Map<String, JsonObject> items = userItems(a, str(item, "planUuid"));
                item.addProperty("uid", a.uid);
                item.addProperty("rev", nextRev(maxRev(items.values()), item));
                items.remove(str(item, "planItemUuid"));
                items.put(str(item, "planItemUuid"), item);
                out.add(commitResponse(str(item, "planItemUuid"), item.get("rev").getAsInt(), intOf(str(item, "status"), 0)));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- files and plumbing

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f = new File(files, path).getCanonicalFile();
        if (!f.getPath().startsWith(files.getPath() + File.separator) || !f.isFile()) {
            sendJson(ex, 404, "not found");
            return;
        }
        String name = f.getName().toLowerCase();
        String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".htm") ? "text/html; charset=UTF-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static String toJson(Object body) {
        return body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
    }

    private static void sendJson(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Always with Content-Length. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static JsonElement jsonBody(HttpExchange ex) throws IOException, HttpError {
        try {
            return JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new HttpError(400, "bad JSON");
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonObject() ? null : e.getAsJsonObject();
    }

    private static List<JsonElement> arr(JsonObject o, String key) {
        List<JsonElement> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(out::add);
        return out;
    }

    private static int intOf(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String uuid32() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String md5(File f) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
