/*
 * Keeps all market state in memory under this object's lock and dispatches on the exact request
 * path. Every answer is hand-built XML with its data in attributes, and any request whose handling
 * throws answers 400 with the exception text. Unlike a real server, it has test hooks that queue
 * one-shot failures, truncations, stalls and whole-file answers. Each hook matches by path
 * substring and is used up by the first matching request.
 */
package stubs;

import com.galnovio.gfan.market.util.Crypter;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Market servers' stand-in for tests. Answers every call the app's market client, upgrade check,
 * self-update, APK download and image download make (see shared market-protocol.md), from an
 * in-memory state seeded by {@link MarketData} (stubs/market-data.xml). Paging, ordering, search,
 * filtering, comments, ratings, buy logs and charges are computed from that state. Billing is not
 * rebuilt: without {@link #setCredit} a purchase answers 277 and a charge ends failed (700).
 * StubServers hands it every request whose Host is not the forum's; it dispatches on the path.
 */
public class MarketServer {

    /** The fixed key the app's charge request (op 16) is encrypted with. */
    private static final byte[] CHARGE_KEY = "PLACEHOLDER-KEY-".getBytes(StandardCharsets.US_ASCII);

    private static final String REALM = "market";

    private static final int RECOMMEND_NEW = 541;

    private static final long DAY = 24L * 3600 * 1000;

    private final Crypter crypter = new Crypter();

    private final SecureRandom random = new SecureRandom();

    // ---- state, reseeded by reset() ----

    private MarketData data;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, List<Comment>> comments = new HashMap<>();
    private final Map<String, Integer> ratings = new LinkedHashMap<>();
    private final Map<Integer, List<Purchase>> purchases = new HashMap<>();
    private final Map<Integer, Integer> credit = new HashMap<>();
    private final List<Charge> charges = new ArrayList<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final List<String> cuts = new ArrayList<>();
    private final List<String> wholes = new ArrayList<>();
    private final List<String> stalls = new ArrayList<>();
    private int nextUid;
    private int nextCommentId;
    private int nextOrder;
    private int updateVersionCode;

    /** A market account: the seeded one(s) and those registered through the app. */
    public static final class User {
        public final int uid;
        public final String username;
        public final String password;
        public final String email;
        public final String nickname;
        /** True for accounts made by the register call since the last reset. */
        public final boolean registered;

        User(int uid, String username, String password, String email, String nickname, boolean registered) {
            this.uid = uid;
            this.username = username;
            this.password = password;
            this.email = email;
            this.nickname = nickname;
            this.registered = registered;
        }
    }

    /** A comment on a product, seeded or posted. uid is -1 for seeded ones. */
    public static final class Comment {
        public final int commentId;
        public final int pId;
        public final int uid;
        public final String author;
        public final long date;
        public final String text;

        Comment(int commentId, int pId, int uid, String author, long date, String text) {
            this.commentId = commentId;
            this.pId = pId;
            this.uid = uid;
            this.author = author;
            this.date = date;
            this.text = text;
        }
    }

    /** A paid product bought with credit. */
    public static final class Purchase {
        public final int pId;
        public final int price;
        public final long time;

        Purchase(int pId, int price, long time) {
            this.pId = pId;
            this.price = price;
            this.time = time;
        }
    }

    /** A prepaid-card charge as posted, with the status it ended in. */
    public static final class Charge {
        public final String orderId;
        public final String userId;
        public final String payType;
        public final String cardAccount;
        public final int cardCredit;
        public final int status;
        public final long timeSeconds;

        Charge(String orderId, String userId, String payType, String cardAccount, int cardCredit,
                int status, long timeSeconds) {
            this.orderId = orderId;
            this.userId = userId;
            this.payType = payType;
            this.cardAccount = cardAccount;
            this.cardCredit = cardCredit;
            this.status = status;
            this.timeSeconds = timeSeconds;
        }
    }

    public MarketServer() {
        reset();
    }

    /** Reseeds everything from the data file: users, comments, ratings, buy logs, credit, charges, hooks. */
    public synchronized void reset() {
        data = MarketData.load();
        users.clear();
        comments.clear();
        ratings.clear();
        purchases.clear();
        credit.clear();
        charges.clear();
        failures.clear();
        requests.clear();
        cuts.clear();
        wholes.clear();
        stalls.clear();
        nextUid = 100;
        for (MarketData.SeedUser u : data.users) {
            users.put(u.uid, new User(u.uid, u.username, u.password, u.email, u.nickname, false));
            nextUid = Math.max(nextUid, u.uid);
        }
        nextUid++;
        nextCommentId = 1;
        for (MarketData.Product p : data.products.values()) {
            List<Comment> list = new ArrayList<>();
            for (MarketData.SeedComment c : p.comments) {
                list.add(new Comment(nextCommentId++, p.pId, -1, c.author, c.date, c.text));
            }
            comments.put(p.pId, list);
        }
        nextOrder = 1;
        updateVersionCode = data.updateVersionCode;
    }

    // ---- hooks for tests ----

    /**
     * Turns billing on for this user with a balance of amount vouchers: purchases then succeed
     * while the balance lasts and charges end successful (status 200), adding their value.
     */
    public synchronized void setCredit(String username, int amount) {
        User u = userByName(username);
        if (u == null) {
            throw new IllegalArgumentException("no market user " + username);
        }
        credit.put(u.uid, amount);
    }

    /** The balance in vouchers (0 unless setCredit was called). */
    public synchronized int getCredit(int uid) {
        Integer c = credit.get(uid);
        return c == null ? 0 : c;
    }

    /** The version_code update.json announces (the data file's by default). */
    public synchronized void setUpdateVersionCode(int versionCode) {
        updateVersionCode = versionCode;
    }

    /** The next request whose path contains pathPart answers 500. */
    public void failNext(String pathPart) {
        failNext(pathPart, 500);
    }

    /** The next request whose path contains pathPart answers this status (with a short body). */
    public synchronized void failNext(String pathPart, int status) {
        failures.put(pathPart, status);
    }

    /**
     * The next request whose path contains pathPart gets only the first half of its answer's body; the connection
     * then closes, and the stand-in answers nothing for a second.
     */
    public synchronized void cutNext(String pathPart) {
        cuts.add(pathPart);
    }

    /** The next request for the rest of a file (a range from a later byte) whose path contains pathPart gets the whole file. */
    public synchronized void wholeNext(String pathPart) {
        wholes.add(pathPart);
    }

    private static boolean take(List<String> pathParts, String path) {
        for (Iterator<String> it = pathParts.iterator(); it.hasNext();) {
            if (path.contains(it.next())) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** The next request whose path contains pathPart gets its headers and half its body, then nothing for a minute. */
    public synchronized void stallNext(String pathPart) {
        stalls.add(pathPart);
    }

    /** How many requests since the last reset had a path containing pathPart. */
    public synchronized int requestCount(String pathPart) {
        int n = 0;
        for (String r : requests) {
            if (r.contains(pathPart)) {
                n++;
            }
        }
        return n;
    }

    /** The accounts made by the register call since the last reset. */
    public synchronized List<User> getRegisteredUsers() {
        List<User> out = new ArrayList<>();
        for (User u : users.values()) {
            if (u.registered) {
                out.add(u);
            }
        }
        return out;
    }

    /** The account's uid when the name and password match one, else -1 (for the forum stand-in). */
    public synchronized int checkLogin(String username, String password) {
        User u = userByName(username);
        return u != null && u.password.equals(password) ? u.uid : -1;
    }

    /** A product's comments, newest first (seeded and posted). */
    public synchronized List<Comment> getComments(int pId) {
        return sortedComments(pId);
    }

    /** The rating (1..5) the user gave the product, or 0. */
    public synchronized int getRating(int uid, int pId) {
        Integer r = ratings.get(uid + ":" + pId);
        return r == null ? 0 : r;
    }

    /** The user's buy log. */
    public synchronized List<Purchase> getPurchases(int uid) {
        List<Purchase> list = purchases.get(uid);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Every charge posted, oldest first. */
    public synchronized List<Charge> getCharges() {
        return new ArrayList<>(charges);
    }

    // ---- HTTP ----

    private static final class Reply {
        int status;
        byte[] body = new byte[0];
        String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status) {
            this.status = status;
        }

        static Reply xml(String xml) {
            Reply r = new Reply(200);
            r.body = xml.getBytes(StandardCharsets.UTF_8);
            r.contentType = "text/xml; charset=UTF-8";
            return r;
        }

        static Reply text(int status, String text) {
            Reply r = new Reply(status);
            r.body = text.getBytes(StandardCharsets.UTF_8);
            r.contentType = "text/plain; charset=UTF-8";
            return r;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        Reply reply;
        boolean cut;
        boolean stalled;
        synchronized (this) {
            requests.add(path);
            cut = take(cuts, path);
            stalled = take(stalls, path);
            reply = failure(path);
            if (reply == null) {
                try {
                    reply = dispatch(ex, path, body);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(400, "bad request: " + e);
                }
            }
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (reply.contentType != null) {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        if (reply.status == 204 || reply.body.length == 0) {
            // -1: no body; the JDK server then sends Content-Length: 0 (none for 204)
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body, 0, cut || stalled ? reply.body.length / 2 : reply.body.length);
            out.flush();
            if (stalled) {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException ignored) {
                }
            }
        }
        if (cut) {
            synchronized (this) {
                ex.close();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private Reply failure(String path) {
        for (Iterator<Map.Entry<String, Integer>> it = failures.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> f = it.next();
            if (path.contains(f.getKey())) {
                it.remove();
                return Reply.text(f.getValue(), "failure asked for by the test");
            }
        }
        return null;
    }

    private Reply dispatch(HttpExchange ex, String path, byte[] body) throws Exception {
        switch (path) {
            case "/MobileAPI/Login.ashx":
                return login(ex.getRequestHeaders().getFirst("Authorization"));
            case "/MobileAPI/Register.ashx":
                return register(parse(body));
            case "/market/api/getRecommendProducts":
                return recommend(parse(body));
            case "/MobileAPI/GetCategory.ashx":
                return category(parse(body));
            case "/market/api/getProducts":
                return products(parse(body), false);
            case "/market/api/search":
                return products(parse(body), true);
            case "/MobileAPI/GetComments.ashx":
                return comments(parse(body));
            case "/MobileAPI/AddComment.ashx":
                return addComment(parse(body));
            case "/MobileAPI/AddRating.ashx":
                return addRating(parse(body));
            case "/MobileAPI/PurchaseProduct.ashx":
                return purchase(parse(body));
            case "/MobileAPI/GetDownloadUrl.ashx":
            case "/market/api/getDownloadUrl":
                return downloadUrl(parse(body));
            case "/MobileAPI/CheckUpgrade.ashx":
                return checkUpgrade(parse(body));
            case "/MobileAPI/GetProductDetail.ashx":
            case "/market/api/getProductDetail":
                return detail(parse(body));
            case "/MobileAPI/GetConsumeSum.ashx":
                return consumeSum(parse(body));
            case "/MobileAPI/SyncBuyLog.ashx":
                return syncBuyLog(parse(body));
            case "/MobileAPI/GetMyRating.ashx":
                return myRating(parse(body));
            case "/pay/szf/servlet/rechargeRequest":
                return charge(body);
            case "/pay/szf/sdk/queryListServlet":
                return chargeList(parse(body));
            case "/pay/szf/sdk/queryServlet":
                return chargeByOrder(parse(body));
            case "/getCardConfig":
                return cardConfig(parse(body));
            case "/MobileAPI/GetConsumeDetail.ashx":
                return consumeDetail(parse(body));
            case "/MobileAPI/GetTopic.ashx":
                return topics();
            case "/market/tv/update.json":
                return updateJson();
            default:
                return file(path, ex.getRequestHeaders().getFirst("Range"));
        }
    }

    // ---- op 0: login ----

    private Reply login(String authorization) {
        String[] cred = basicCredentials(authorization);
        User u = cred == null ? null : userByName(cred[0]);
        if (u == null || !u.password.equals(cred[1])) {
            Reply r = Reply.text(401, "authentication required");
            r.headers.put("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            return r;
        }
        byte[] sessionKey = new byte[16];
        random.nextBytes(sessionKey);
        // the app's getKey(): md5(md5(utf8(user + ':' + pass)))
        byte[] key = DigestUtils.md5(DigestUtils.md5(cred[0] + ':' + cred[1]));
        Reply r = Reply.xml(new Xml().open("response")
                .leaf("user_info", "uid", u.uid, "isActive", 1)
                .close().toString());
        r.headers.put("X-SessionKey", Base64.encodeBase64String(crypter.encrypt(sessionKey, key)));
        return r;
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded = new String(Base64.decodeBase64(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    // ---- op 1: register ----

    private Reply register(Element req) {
        String username = text(req, "username");
        String passwordEnc = text(req, "password");
        String email = text(req, "email");
        String nickname = text(req, "nickname");
        String phone = text(req, "phone");
        String realname = text(req, "realname");
        String idcard = text(req, "idcard");
        String verifycode = text(req, "verifycode");
        if (isEmpty(username) || isEmpty(passwordEnc) || verifycode == null) {
            return new Reply(203);
        }
        String password = decryptPassword(passwordEnc, username);
        if (isEmpty(password)) {
            return new Reply(203);
        }
        // email is left out of the body when empty; the app's code then hashed "" or "null"
        String rest = nickname + phone + realname + idcard;
        boolean verified = false;
        for (String e : email != null ? new String[] { email } : new String[] { "", "null" }) {
            if (verifycode.equals(base64Md5(username + passwordEnc + e + rest))) {
                verified = true;
            }
        }
        if (!verified) {
            return new Reply(203);
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return new Reply(201);
            }
        }
        if (!isEmpty(email)) {
            for (User u : users.values()) {
                if (email.equalsIgnoreCase(u.email)) {
                    return new Reply(202);
                }
            }
        }
        int uid = nextUid++;
        users.put(uid, new User(uid, username, password, email == null ? "" : email, nickname, true));
        return new Reply(200);
    }

    /** The app's password wrapping: AES with key md5(utf8(keySource)), bytes swapped in pairs, bits inverted. */
    private String decryptPassword(String passwordEnc, String keySource) {
        byte[] key = DigestUtils.md5(keySource.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < key.length; i += 2) {
            byte t = key[i];
            key[i] = key[i + 1];
            key[i + 1] = t;
        }
        for (int i = 0; i < key.length; i++) {
            key[i] ^= (byte) 0xff;
        }
        byte[] plain = crypter.decrypt(Base64.decodeBase64(passwordEnc), key);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    private static String base64Md5(String s) {
        return new String(Base64.encodeBase64(DigestUtils.md5(s)), StandardCharsets.US_ASCII);
    }

    // ---- ops 2, 4, 10: product lists ----

    private Reply recommend(Element req) {
        int type = num(text(req, "type"));
        List<MarketData.Product> list = new ArrayList<>();
        for (MarketData.Product p : data.products.values()) {
            if (type == RECOMMEND_NEW || p.topics.contains(type)) {
                list.add(p);
            }
        }
        list.sort(BY_TIME);
        return productPage(list, num(text(req, "start_position")), num(text(req, "size")));
    }

    private Reply products(Element req, boolean search) {
        List<MarketData.Product> list = new ArrayList<>();
        if (search) {
            String keyword = text(req, "keyword");
            String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
            if (!k.isEmpty()) {
                for (MarketData.Product p : data.products.values()) {
                    if (p.name.toLowerCase(Locale.ROOT).contains(k)) {
                        list.add(p);
                    }
                }
            }
        } else {
            int categoryId = num(text(req, "category_id"));
            for (MarketData.Product p : data.products.values()) {
                if (p.category.id == categoryId || p.category.group.id == categoryId) {
                    list.add(p);
                }
            }
        }
        list.sort(num(text(req, "orderby")) == 2 ? BY_TIME : BY_DOWNLOADS);
        return productPage(list, num(text(req, "start_position")), num(text(req, "size")));
    }

    private static final Comparator<MarketData.Product> BY_TIME = new Comparator<MarketData.Product>() {
        @Override
        public int compare(MarketData.Product a, MarketData.Product b) {
            int c = Long.compare(b.publishTime, a.publishTime);
            return c != 0 ? c : Integer.compare(a.pId, b.pId);
        }
    };

    private static final Comparator<MarketData.Product> BY_DOWNLOADS = new Comparator<MarketData.Product>() {
        @Override
        public int compare(MarketData.Product a, MarketData.Product b) {
            int c = Integer.compare(b.downloads, a.downloads);
            return c != 0 ? c : Integer.compare(a.pId, b.pId);
        }
    };

    private Reply productPage(List<MarketData.Product> list, int start, int size) {
        int[] page = page(list.size(), start, size);
        Xml x = new Xml().open("response")
                .open("products", "end_position", page[2], "total_size", list.size());
        for (MarketData.Product p : list.subList(page[0], page[1])) {
            x.leaf("product",
                    "p_id", p.pId,
                    "product_type", p.category.group.cord,
                    "name", p.name,
                    "price", p.price,
                    "pay_category", p.payCategory,
                    "app_size", data.binary(p.apkPath()).length,
                    "icon_url", MarketData.H + p.iconPath().substring(1),
                    "icon_md5", MarketData.md5Hex(data.binary(p.iconPath())),
                    "short_description", p.shortDescription,
                    "rating", rating(p),
                    "source_type", p.sourceType);
        }
        return Reply.xml(x.close().close().toString());
    }

    /** {from, to, end_position}: end_position is the last index sent, or total-1 past the end. */
    private static int[] page(int total, int start, int size) {
        int from = Math.max(0, Math.min(start, total));
        int to = Math.min(total, from + Math.max(0, size));
        return new int[] { from, to, to > from ? to - 1 : total - 1 };
    }

    /** The product's rating in tenths of a star, the seeded one averaged with those posted. */
    private int rating(MarketData.Product p) {
        long sum = (long) p.rating * p.ratingsCount;
        int count = p.ratingsCount;
        for (Map.Entry<String, Integer> r : ratings.entrySet()) {
            if (r.getKey().endsWith(":" + p.pId)) {
                sum += r.getValue() * 10L;
                count++;
            }
        }
        return count == 0 ? 0 : (int) Math.round((double) sum / count);
    }

    private int ratingsCount(MarketData.Product p) {
        int count = p.ratingsCount;
        for (String k : ratings.keySet()) {
            if (k.endsWith(":" + p.pId)) {
                count++;
            }
        }
        return count;
    }

    // ---- op 3: categories; op 20: topics ----

    private Reply category(Element req) {
        MarketData.Group g = data.groups.get(text(req, "category_cord"));
        Xml x = new Xml().open("response", "remote_version", data.categoryVersion)
                .open("categorys", "category_id", g == null ? -1 : g.id);
        if (g != null) {
            for (MarketData.Category c : g.categories) {
                x.leaf("category", "category_id", c.id, "category_name", c.name);
            }
        }
        return Reply.xml(x.close().close().toString());
    }

    private Reply topics() {
        Xml x = new Xml().open("response").open("topics");
        for (MarketData.Topic t : data.topics) {
            x.leaf("topic", "id", t.id, "name", t.name);
        }
        return Reply.xml(x.close().close().toString());
    }

    // ---- ops 5, 6: comments ----

    private List<Comment> sortedComments(int pId) {
        List<Comment> list = comments.get(pId);
        list = list == null ? new ArrayList<Comment>() : new ArrayList<>(list);
        list.sort(new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                int c = Long.compare(b.date, a.date);
                return c != 0 ? c : Integer.compare(b.commentId, a.commentId);
            }
        });
        return list;
    }

    private Reply comments(Element req) {
        List<Comment> list = sortedComments(num(text(req, "p_id")));
        int[] page = page(list.size(), num(text(req, "start_position")), num(text(req, "size")));
        Xml x = new Xml().open("response")
                .open("comments", "end_position", page[2], "total_size", list.size());
        for (Comment c : list.subList(page[0], page[1])) {
            x.leaf("comment", "comment_id", c.commentId, "author", c.author, "date", c.date,
                    "comment", c.text);
        }
        return Reply.xml(x.close().close().toString());
    }

    private Reply addComment(Element req) {
        int pId = num(text(req, "p_id"));
        User u = users.get(num(text(req, "uid")));
        String text = text(req, "comment");
        if (!data.products.containsKey(pId)) {
            return Reply.text(404, "no such product");
        }
        if (u == null) {
            return Reply.text(403, "no such user");
        }
        if (isEmpty(text) || text.trim().isEmpty()) {
            return Reply.text(400, "empty comment");
        }
        comments.get(pId).add(new Comment(nextCommentId++, pId, u.uid, u.username,
                System.currentTimeMillis(), text));
        return new Reply(200);
    }

    // ---- ops 7, 15: ratings ----

    private Reply addRating(Element req) {
        int pId = num(text(req, "p_id"));
        User u = users.get(num(text(req, "uid")));
        int rating = num(text(req, "rating"));
        if (!data.products.containsKey(pId)) {
            return Reply.text(404, "no such product");
        }
        if (u == null) {
            return Reply.text(403, "no such user");
        }
        if (rating < 1 || rating > 5) {
            return Reply.text(400, "rating out of range");
        }
        ratings.put(u.uid + ":" + pId, rating);
        return new Reply(200);
    }

    private Reply myRating(Element req) {
        int value = getRating(num(text(req, "uid")), num(text(req, "p_id")));
        return Reply.xml(new Xml().open("response").leaf("rating", "value", value).close().toString());
    }

    // ---- op 8: purchase; op 14: buy log; ops 13, 19: consumption ----

    private Reply purchase(Element req) {
        String uidText = text(req, "uid");
        int uid = num(uidText);
        int pId = num(text(req, "pid"));
        String passwordEnc = text(req, "password");
        User u = users.get(uid);
        MarketData.Product p = data.products.get(pId);
        if (p == null) {
            return Reply.text(404, "no such product");
        }
        if (u == null || isEmpty(passwordEnc)) {
            return Reply.text(403, "no such user");
        }
        if (!base64Md5(uid + String.valueOf(pId) + passwordEnc).equals(text(req, "verify_code"))) {
            return Reply.text(403, "verify code mismatch");
        }
        if (!u.password.equals(decryptPassword(passwordEnc, String.valueOf(uid)))) {
            return Reply.text(403, "wrong password");
        }
        if (!p.paid() || bought(uid, pId)) {
            return new Reply(200);
        }
        Integer balance = credit.get(uid);
        if (balance == null || balance < p.price) {
            return new Reply(277);
        }
        credit.put(uid, balance - p.price);
        List<Purchase> list = purchases.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(uid, list);
        }
        list.add(new Purchase(pId, p.price, System.currentTimeMillis()));
        return new Reply(200);
    }

    private boolean bought(int uid, int pId) {
        List<Purchase> list = purchases.get(uid);
        if (list != null) {
            for (Purchase b : list) {
                if (b.pId == pId) {
                    return true;
                }
            }
        }
        return false;
    }

    private Reply syncBuyLog(Element req) {
        Xml x = new Xml().open("response").open("products");
        for (Purchase b : getPurchases(num(text(req, "uid")))) {
            x.leaf("product", "p_id", b.pId, "package_name", data.products.get(b.pId).packageName);
        }
        return Reply.xml(x.close().close().toString());
    }

    private Reply consumeSum(Element req) {
        int uid = num(text(req, "u_id"));
        List<Purchase> list = getPurchases(uid);
        Xml x = new Xml().open("response");
        x.textElement("account_balance", String.valueOf(getCredit(uid)));
        x.open("purchase_history");
        String[] periods = { "day", "week", "month", "total" };
        long[] spans = { DAY, 7 * DAY, 30 * DAY, Long.MAX_VALUE };
        long now = System.currentTimeMillis();
        for (int i = 0; i < periods.length; i++) {
            int apps = 0;
            int amount = 0;
            for (Purchase b : list) {
                if (now - b.time <= spans[i]) {
                    apps++;
                    amount += b.price;
                }
            }
            x.leaf(periods[i], "app_amount", apps, "obi_amount", amount);
        }
        return Reply.xml(x.close().close().toString());
    }

    private Reply consumeDetail(Element req) {
        int uid = num(text(req, "u_id"));
        String type = String.valueOf(text(req, "type"));
        long span = "day".equals(type) ? DAY : "week".equals(type) ? 7 * DAY
                : "month".equals(type) ? 30 * DAY : Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        Xml x = new Xml().open("response").open("purchase_logs");
        for (Purchase b : getPurchases(uid)) {
            if (now - b.time <= span) {
                MarketData.Product p = data.products.get(b.pId);
                x.leaf("log", "name", p.name, "category", p.category.group.label + "#" + p.category.name,
                        "price", b.price, "time", b.time);
            }
        }
        return Reply.xml(x.close().close().toString());
    }

    // ---- ops 9, 23: download url; files ----

    private Reply downloadUrl(Element req) {
        int pId = num(text(req, "p_id"));
        int uid = num(text(req, "uid"));
        MarketData.Product p = data.products.get(pId);
        if (p == null) {
            return Reply.text(404, "no such product");
        }
        if (p.paid() && !bought(uid, pId)) {
            return Reply.text(403, "not bought");
        }
        return Reply.xml(new Xml().open("response")
                .leaf("download_info", "p_id", pId, "url", MarketData.H + p.apkPath().substring(1),
                        "filemd5", MarketData.md5Hex(data.binary(p.apkPath())))
                .close().toString());
    }

    private Reply file(String path, String range) {
        byte[] bytes = data.binary(path);
        if (bytes == null) {
            return Reply.text(404, "not found: " + path);
        }
        String type = path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive";
        // the app asks only for open ranges, from the byte it has up to the end ("bytes=N-")
        Matcher m = range == null ? null : Pattern.compile("\\s*bytes\\s*=\\s*(\\d+)\\s*-\\s*").matcher(range);
        Reply r;
        // Only the open form "bytes=N-" gives a partial answer. For a 30000-byte file,
        // "bytes=1000-" gives 206 with 29000 bytes and "bytes 1000-29999/30000". A closed range
        // such as "bytes=0-99", a suffix range or a list of ranges gets the whole file with 200,
        // which HTTP allows. A start of exactly 30000 gives an empty 206 where HTTP would answer
        // 416. A larger start makes copyOfRange throw, so handle answers 400 instead.
        if (m != null && m.matches() && !(Integer.parseInt(m.group(1)) > 0 && take(wholes, path))) {
            int from = Integer.parseInt(m.group(1));
            r = new Reply(206);
            r.body = java.util.Arrays.copyOfRange(bytes, from, bytes.length);
            r.headers.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        } else {
            r = new Reply(200);
            r.body = bytes;
        }
        r.contentType = type;
        return r;
    }

    // ---- op 11 and the receiver's upgrade check ----

    private Reply checkUpgrade(Element req) {
        Xml x = new Xml().open("response").open("products");
        NodeList list = req.getElementsByTagName("product");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            MarketData.Product p = data.products.get(num(e.getAttribute("p_id")));
            if (p != null && p.versionCode > num(e.getAttribute("version_code"))) {
                x.leaf("product", "p_id", p.pId, "version_code", p.versionCode);
            }
        }
        return Reply.xml(x.close().close().toString());
    }

    // ---- ops 12, 22: detail ----

    private Reply detail(Element req) {
        MarketData.Product p = data.products.get(num(text(req, "p_id")));
        if (p == null) {
            return Reply.text(404, "no such product");
        }
        List<Object> attrs = new ArrayList<>(java.util.Arrays.<Object>asList(
                "p_id", p.pId,
                "publish_time", p.publishTime,
                "version_name", p.versionName,
                "author_name", p.author,
                "download_count", p.downloads,
                "ratings_count", ratingsCount(p)));
        for (int n = 1; n <= p.screenshots; n++) {
            attrs.add("screenshot_" + n);
            attrs.add(MarketData.H + p.screenshotPath(n).substring(1));
            attrs.add("screenmd5_" + n);
            attrs.add(MarketData.md5Hex(data.binary(p.screenshotPath(n))));
        }
        attrs.addAll(java.util.Arrays.<Object>asList(
                "long_description", p.longDescription,
                "comments_count", comments.get(p.pId).size(),
                "version_code", p.versionCode,
                "packagename", p.packageName));
        return Reply.xml(new Xml().open("response", "remote_version", 1)
                .leaf("product", attrs.toArray())
                .close().toString());
    }

    // ---- ops 16, 17, 21, 18: charges and card config ----

    private Reply charge(byte[] body) throws Exception {
        byte[] plain = crypter.decrypt(body, CHARGE_KEY);
        if (plain == null) {
            return Reply.text(400, "charge body not readable");
        }
        Element req = parse(plain);
        String userId = text(req, "user_id");
        String payType = text(req, "pay_type");
        String account = text(req, "card_account");
        String password = text(req, "card_password");
        int cardCredit = num(text(req, "card_credit"));
        MarketData.Card card = null;
        for (MarketData.Card c : data.cards) {
            if (c.payType.equals(payType)) {
                card = c;
            }
        }
        int uid = num(userId);
        int status;
        if (card == null || account == null || password == null
                || account.length() != card.accountLen || password.length() != card.passwordLen) {
            status = 203;
        } else if (credit.containsKey(uid)) {
            status = 200;
            credit.put(uid, credit.get(uid) + cardCredit / 100 * 10);
        } else {
            status = 700;
        }
        String orderId = String.format(Locale.ROOT, "%d%06d", 20110000, nextOrder++);
        charges.add(new Charge(orderId, userId, payType, account, cardCredit, status,
                System.currentTimeMillis() / 1000));
        return Reply.xml(new Xml().open("result").leaf("pay_result", "order_id", orderId).close().toString());
    }

    private Reply chargeList(Element req) {
        String userId = String.valueOf(text(req, "user_id"));
        int size = num(text(req, "size"));
        Xml x = new Xml().open("result");
        int n = 0;
        for (int i = charges.size() - 1; i >= 0 && (size <= 0 || n < size); i--) {
            Charge c = charges.get(i);
            if (c.userId.equals(userId)) {
                x.leaf("pay_result", "order_id", c.orderId, "pay_type", c.payType,
                        "card_credit", c.cardCredit, "status", c.status, "time", c.timeSeconds);
                n++;
            }
        }
        return Reply.xml(x.close().toString());
    }

    private Reply chargeByOrder(Element req) {
        String orderId = text(req, "order_id");
        for (Charge c : charges) {
            if (c.orderId.equals(orderId)) {
                return Reply.xml(new Xml().open("result").leaf("pay_result", "status", c.status)
                        .close().toString());
            }
        }
        return Reply.text(404, "no such order");
    }

    private Reply cardConfig(Element req) {
        String local = req.getAttribute("local_version");
        if (!local.isEmpty() && num(local) >= data.cardVersion) {
            return new Reply(204);
        }
        Xml x = new Xml().open("result", "remote_version", data.cardVersion);
        for (MarketData.Card c : data.cards) {
            x.leaf("card", "name", c.name, "pay_type", c.payType, "account_len", c.accountLen,
                    "password_len", c.passwordLen, "credit", c.credit);
        }
        return Reply.xml(x.close().toString());
    }

    // ---- self-update ----

    private Reply updateJson() {
        String json = "{\"version\":" + jsonString(data.updateVersion)
                + ",\"desc\":" + jsonString(data.updateDesc)
                + ",\"link\":" + jsonString(data.updateLink)
                + ",\"version_code\":" + updateVersionCode + "}";
        Reply r = new Reply(200);
        r.body = json.getBytes(StandardCharsets.UTF_8);
        r.contentType = "application/json; charset=UTF-8";
        return r;
    }

    private static String jsonString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    // ---- helpers ----

    private User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    private static Element parse(byte[] body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body))
                .getDocumentElement();
    }

    /** The text of the first element with this tag under root, or null when there is none. */
    private static String text(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    private static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Builds answers in the shape the app's XMLParser reads: data in attributes, leaves empty, no prolog. */
    private static final class Xml {
        private final StringBuilder b = new StringBuilder();
        private final List<String> open = new ArrayList<>();

        Xml open(String tag, Object... attrs) {
            b.append('<').append(tag);
            attrs(attrs);
            b.append('>');
            open.add(tag);
            return this;
        }

        Xml leaf(String tag, Object... attrs) {
            b.append('<').append(tag);
            attrs(attrs);
            b.append("/>");
            return this;
        }

        Xml textElement(String tag, String text) {
            b.append('<').append(tag).append('>').append(escape(text)).append("</").append(tag).append('>');
            return this;
        }

        Xml close() {
            b.append("</").append(open.remove(open.size() - 1)).append('>');
            return this;
        }

        private void attrs(Object[] attrs) {
            for (int i = 0; i + 1 < attrs.length; i += 2) {
                b.append(' ').append(attrs[i]).append("=\"")
                        .append(escape(String.valueOf(attrs[i + 1]))).append('"');
            }
        }

        private static String escape(String s) {
            StringBuilder e = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '&': e.append("&amp;"); break;
                    case '<': e.append("&lt;"); break;
                    case '>': e.append("&gt;"); break;
                    case '"': e.append("&quot;"); break;
                    case '\n': e.append("&#10;"); break;
                    case '\r': e.append("&#13;"); break;
                    case '\t': e.append("&#9;"); break;
                    default: e.append(c);
                }
            }
            return e.toString();
        }

        @Override
        public String toString() {
            return b.toString();
        }
    }
}
