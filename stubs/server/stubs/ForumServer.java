/*
 * Answers XML-RPC POSTs and file GETs for tests. handle() sends each POST body to call(), which
 * parses it with DOM into Java values through parse(). It then runs dispatch() under the object
 * lock, so requests never overlap with reset() or the public accessors. A fault queued by
 * failNext() is used up before the method runs. Any runtime error becomes fault 3, and value()
 * encodes the result or the fault. The bbs_sid cookie that authorize_user sets names the session
 * user; without one, create_topic and reply_topic answer result false. GETs are served as files,
 * with attachments sent in 2 KB pieces spaced by downloadPauseMillis.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the forum server (../shared/forum-protocol.md): XML-RPC on any POST path, on GET the images,
 * attachment files, pages and forum logos that its data names (any other path 404), in-memory forums, topics and
 * posts reseeded by {@link #reset()}; logins are the market stand-in's accounts.
 *
 * Data: group "1" (sub_only) holds forums "2", "3", "4"; forum "2" has 21 topics (ids "1001".."1021", newest
 * first; two pages of 20, the second holding only the last), three prefixes and the sub-forums "21" (2 topics) and "22" (none); forum "3" has 3
 * topics; forum "4" has one, "4001", whose body opens with a [quote] and the first of its 22 replies with a [b].
 * Topic "1001" is the rich one: its first post holds text, {@link #IMAGE_URL} (a 640x480 picture), the link
 * {@link #LINK_URL} and the download {@link #APK_URL} (named "demo.apk"), its attachments an image and
 * {@link #ZIP_URL} ("files.zip"); its three replies hold a [quote], a named and an unnamed [url].
 */
public class ForumServer {

    /** The seeded account (stubs/market-data.xml); logins are checked against the market stand-in's accounts. */
    public static final String USER = "tester";
    public static final String PASSWORD = "secret";
    public static final String SESSION_COOKIE = "bbs_sid";

    public static final String BASE = "http://bbs.forum.example/";
    public static final String IMAGE_URL = BASE + "data/attachment/forum/pic1.png";
    public static final String ATTACHMENT_IMAGE_URL = BASE + "data/attachment/forum/pic2.png";
    public static final String APK_URL = BASE + "data/attachment/forum/demo.apk";
    public static final String ZIP_URL = BASE + "data/attachment/forum/files.zip";
    public static final String LINK_URL = BASE + "help.html";
    public static final String BARE_LINK_URL = BASE + "faq.html";
    /** Size of each attachment file (demo.apk, files.zip). */
    public static final int ATTACHMENT_SIZE = 24 * 1024;

    private static final String DATE_FORMAT = "yyyyMMdd'T'HH:mm:ss";
    private static byte[] sPng;

    /** One post; the first post of a topic is its body. */
    public static final class Post {
        public final String author;
        public final String content;
        public final Date time;

        Post(String author, String content, Date time) {
            this.author = author;
            this.content = content;
            this.time = time;
        }
    }

    public static final class Topic {
        public final String id;
        public final String forumId;
        public final String title;
        public final String prefixId;
        public final List<Post> posts = new ArrayList<Post>();
        /** Attachment structs of the first post (content_type, url, filename). */
        public final List<Object> attachments = new ArrayList<Object>();
        public int views;

        Topic(String id, String forumId, String title, String prefixId) {
            this.id = id;
            this.forumId = forumId;
            this.title = title;
            this.prefixId = prefixId;
        }

        Date lastReply() {
            return posts.get(posts.size() - 1).time;
        }
    }

    private static final class Forum {
        final String id;
        final String name;
        final boolean group;
        final List<Forum> children = new ArrayList<Forum>();
        final List<Topic> topics = new ArrayList<Topic>();
        String[][] prefixes = new String[0][];

        Forum(String id, String name, boolean group) {
            this.id = id;
            this.name = name;
            this.group = group;
        }
    }

    private static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Pause between 2 KB pieces of an attachment download, so progress and cancel can be seen. */
    public volatile int downloadPauseMillis;

    private final List<Forum> mRoots = new ArrayList<Forum>();
    private final Map<String, Forum> mForums = new HashMap<String, Forum>();
    private final Map<String, Topic> mTopics = new HashMap<String, Topic>();
    private final Map<String, String> mSessions = new HashMap<String, String>();
    private final Map<String, Integer> mFaults = new HashMap<String, Integer>();
    private int mNextTopicId;

    public ForumServer() {
        reset();
    }

    public synchronized void reset() {
        downloadPauseMillis = 60;
        mRoots.clear();
        mForums.clear();
        mTopics.clear();
        mSessions.clear();
        mFaults.clear();
        mNextTopicId = 5001;
        long now = System.currentTimeMillis();
        long hour = 3600 * 1000L;

        Forum group = forum(null, "1", "安卓手机", true);
        Forum main = forum(group, "2", "机友交流", false);
        Forum soft = forum(group, "3", "软件下载", false);
        Forum news = forum(group, "4", "站务公告", false);
        Forum help = forum(main, "21", "新手求助", false);
        forum(main, "22", "固件刷机", false);
        main.prefixes = new String[][] { { "1", "讨论" }, { "2", "求助" }, { "3", "分享" } };

        Topic rich = topic(main, "1001", "【置顶】论坛客户端使用说明", "1", "admin",
                "欢迎使用论坛客户端，本帖介绍常用功能。\n"
                        + "[img]" + IMAGE_URL + "[/img]\n"
                        + "更多说明请看[url=" + LINK_URL + "]论坛帮助[/url]\n"
                        + "客户端下载：[url=" + APK_URL + "]demo.apk[/url]\n"
                        + "祝大家使用愉快！",
                new Date(now - 5 * hour));
        rich.attachments.add(map("content_type", "image", "url", ATTACHMENT_IMAGE_URL,
                "filename", utf8("pic2.png")));
        rich.attachments.add(map("content_type", "others", "url", ZIP_URL, "filename", utf8("files.zip")));
        rich.posts.add(new Post("小明", "沙发！感谢分享。", new Date(now - 4 * hour)));
        rich.posts.add(new Post("阿强", "[quote]沙发！感谢分享。[/quote]同意楼上", new Date(now - 3 * hour)));
        rich.posts.add(new Post("小红", "常见问题见[url=" + LINK_URL + "]论坛帮助[/url]，还有[url=" + BARE_LINK_URL
                + "][/url]", new Date(now - 60 * 1000L)));
        rich.views = 120;
        for (int i = 2; i <= 21; i++) {
            Topic t = topic(main, String.valueOf(1000 + i), "测试主题" + i, null, "用户" + (i % 5),
                    "这是测试主题" + i + "的内容。", new Date(now - i * hour));
            for (int r = 0; r < i % 3; r++) {
                t.posts.add(new Post("回复者" + r, "回复" + r, new Date(now - i * hour + (r + 1) * 60000L)));
            }
            t.views = 10 * i;
        }
        for (int i = 1; i <= 3; i++) {
            topic(soft, String.valueOf(3000 + i), "软件推荐" + i, null, "用户" + i, "推荐一个好用的软件。",
                    new Date(now - (40 + i) * hour));
        }
        Topic rules = topic(news, "4001", "版规", null, "admin", "[quote]发帖前请先阅读版规[/quote]本版只发公告。",
                new Date(now - 60 * hour));
        for (int r = 0; r < 22; r++) {
            rules.posts.add(new Post("小明", r == 0 ? "[b]收到[/b]，谢谢" : "支持" + r, new Date(now - 59 * hour + r * 60000L)));
        }
        for (int i = 1; i <= 2; i++) {
            topic(help, String.valueOf(2100 + i), "新手提问" + i, null, "新手" + i, "请问怎么用？",
                    new Date(now - (50 + i) * hour));
        }
    }

    /** The forum's topics, newest reply first (as get_topic pages them). */
    public synchronized List<Topic> topics(String forumId) {
        Forum f = mForums.get(forumId);
        return f == null ? Collections.<Topic>emptyList() : sorted(f.topics);
    }

    public synchronized Topic topic(String topicId) {
        return mTopics.get(topicId);
    }

    /** The next call of this XML-RPC method answers a fault with this code. */
    public synchronized void failNext(String method, int faultCode) {
        mFaults.put(method, faultCode);
    }

    public void handle(HttpExchange ex) throws IOException {
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String answer;
            try {
                answer = "<params><param>" + value(call(ex, body)) + "</param></params>";
            } catch (Fault f) {
                answer = "<fault>" + value(map("faultCode", f.code, "faultString", f.getMessage())) + "</fault>";
            }
            send(ex, 200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>"
                    + answer + "</methodResponse>").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String url = BASE + ex.getRequestURI().getPath().substring(1);
        if (url.equals(IMAGE_URL) || url.equals(ATTACHMENT_IMAGE_URL) || isLogo(url)) {
            send(ex, 200, "image/png", png());
        } else if (url.equals(APK_URL) || url.equals(ZIP_URL)) {
            byte[] file = new byte[ATTACHMENT_SIZE];
            for (int i = 0; i < file.length; i++) {
                file[i] = (byte) (i * 31 + 7);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, file.length);
            OutputStream out = ex.getResponseBody();
            for (int off = 0; off < file.length; off += 2048) {
                out.write(file, off, Math.min(2048, file.length - off));
                out.flush();
                pause();
            }
        } else if (url.equals(LINK_URL) || url.equals(BARE_LINK_URL)) {
            send(ex, 200, "text/html; charset=UTF-8",
                    "<html><body><p>论坛帮助</p></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized Object call(HttpExchange ex, byte[] body) throws Fault {
        String method;
        List<Object> args = new ArrayList<Object>();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body));
            method = doc.getElementsByTagName("methodName").item(0).getTextContent().trim();
            NodeList params = doc.getElementsByTagName("param");
            for (int i = 0; i < params.getLength(); i++) {
                args.add(parse(child(params.item(i).getFirstChild())));
            }
        } catch (Exception e) {
            throw new Fault(3, "bad request: " + e);
        }
        try {
            return dispatch(ex, method, args);
        } catch (RuntimeException e) {
            throw new Fault(3, "bad arguments for " + method + ": " + e);
        }
    }

    private Object dispatch(HttpExchange ex, String method, List<Object> args) throws Fault {
        String user = sessionUser(ex);
        Integer fault = mFaults.remove(method);
        if (fault != null) {
            throw new Fault(fault, "fault " + fault);
        }
        switch (method) {
            case "get_home_data": {
                int count = Integer.parseInt((String) args.get(0));
                List<Topic> all = sorted(new ArrayList<Topic>(mTopics.values()));
                List<Object> items = new ArrayList<Object>();
                SimpleDateFormat first = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                for (Topic t : all.subList(0, Math.min(count, all.size()))) {
                    HashMap<String, Object> item = topicStruct(t);
                    item.put("first_time", first.format(t.posts.get(0).time));
                    items.add(item);
                }
                return new Object[] { map("type", 1, "data", items.toArray()) };
            }
            case "get_forum": {
                List<Object> forums = new ArrayList<Object>();
                for (Forum f : mRoots) {
                    forums.add(forumStruct(f));
                }
                return forums.toArray();
            }
            case "get_topic": {
                Forum f = mForums.get((String) args.get(0));
                if (f == null) {
                    throw new Fault(6, "版块不存在");
                }
                List<Topic> all = sorted(f.topics);
                List<Object> topics = new ArrayList<Object>();
                for (Topic t : page(all, (Integer) args.get(1), (Integer) args.get(2))) {
                    topics.add(topicStruct(t));
                }
                List<Object> prefixes = new ArrayList<Object>();
                for (String[] p : f.prefixes) {
                    prefixes.add(map("prefix_id", p[0], "prefix_display_name", utf8(p[1])));
                }
                return map("total_topic_num", all.size(), "topics", topics.toArray(), "prefixes", prefixes.toArray());
            }
            case "get_thread": {
                Topic t = mTopics.get((String) args.get(0));
                if (t == null) {
                    throw new Fault(7, "主题不存在");
                }
                int start = (Integer) args.get(1);
                if (start == 0) {
                    t.views++;
                }
                List<Object> posts = new ArrayList<Object>();
                int index = Math.max(start, 0);
                for (Post p : page(t.posts, start, (Integer) args.get(2))) {
                    HashMap<String, Object> post = map("post_id", t.id + "-" + index, "post_author_name",
                            utf8(p.author), "post_time", p.time, "post_content", utf8(p.content));
                    if (index++ == 0) {
                        post.put("attachments", t.attachments.toArray());
                    }
                    posts.add(post);
                }
                return map("total_post_num", t.posts.size(), "posts", posts.toArray());
            }
            case "create_topic": {
                Forum f = mForums.get((String) args.get(0));
                if (f == null) {
                    throw new Fault(6, "版块不存在");
                }
                String title = text((byte[]) args.get(1));
                String content = text((byte[]) args.get(3));
                String prefix = args.size() > 5 ? (String) args.get(5) : "";
                if (user == null) {
                    return map("result", false);
                }
                topic(f, String.valueOf(mNextTopicId++), title, prefix, user, content, new Date());
                return map("result", true);
            }
            case "reply_topic": {
                Topic t = mTopics.get((String) args.get(0));
                if (t == null) {
                    throw new Fault(7, "主题不存在");
                }
                String content = text((byte[]) args.get(2));
                if (user == null) {
                    return map("result", false);
                }
                t.posts.add(new Post(user, content, new Date()));
                return map("result", true);
            }
            case "authorize_user": {
                String name = text((byte[]) args.get(0));
                int uid = StubServers.MARKET.checkLogin(name, (String) args.get(1));
                if (uid < 0) {
                    throw new Fault(20, "登录失败，用户名或密码错误");
                }
                String sid = UUID.randomUUID().toString().replace("-", "");
                mSessions.put(sid, name);
                SimpleDateFormat expires = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
                expires.setTimeZone(TimeZone.getTimeZone("GMT"));
                ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sid + "; expires="
                        + expires.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)) + "; path=/");
                return map("authorize_result", true, "user_id", String.valueOf(uid));
            }
            default:
                throw new Fault(2, "unknown method " + method);
        }
    }

    private String sessionUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && SESSION_COOKIE.equals(kv[0]) && mSessions.containsKey(kv[1])) {
                        return mSessions.get(kv[1]);
                    }
                }
            }
        }
        return null;
    }

    private Forum forum(Forum parent, String id, String name, boolean group) {
        Forum f = new Forum(id, name, group);
        (parent == null ? mRoots : parent.children).add(f);
        mForums.put(id, f);
        return f;
    }

    private Topic topic(Forum f, String id, String title, String prefix, String author, String content, Date time) {
        Topic t = new Topic(id, f.id, title, prefix);
        t.posts.add(new Post(author, content, time));
        f.topics.add(t);
        mTopics.put(id, t);
        return t;
    }

    private HashMap<String, Object> forumStruct(Forum f) {
        HashMap<String, Object> s = map("forum_id", f.id, "forum_name", utf8(f.name),
                "description", utf8(f.name + "版块，欢迎交流"), "logo_url", logoUrl(f), "sub_only", f.group,
                "today_posts", todayPosts(f));
        if (!f.children.isEmpty()) {
            List<Object> children = new ArrayList<Object>();
            for (Forum c : f.children) {
                children.add(forumStruct(c));
            }
            s.put("child", children.toArray());
        }
        return s;
    }

    private static String logoUrl(Forum f) {
        return f.group ? "" : BASE + "static/forum_" + f.id + ".png";
    }

    private synchronized boolean isLogo(String url) {
        for (Forum f : mForums.values()) {
            if (url.equals(logoUrl(f))) {
                return true;
            }
        }
        return false;
    }

    private int todayPosts(Forum f) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        int count = 0;
        for (Topic t : f.topics) {
            for (Post p : t.posts) {
                count += p.time.after(midnight.getTime()) ? 1 : 0;
            }
        }
        for (Forum c : f.children) {
            count += todayPosts(c);
        }
        return count;
    }

    private HashMap<String, Object> topicStruct(Topic t) {
        Post first = t.posts.get(0);
        String shortContent = first.content.length() > 40 ? first.content.substring(0, 40) : first.content;
        return map("topic_id", t.id, "forum_id", t.forumId, "forum_name", utf8(mForums.get(t.forumId).name),
                "topic_title", utf8(t.title), "topic_author_name", utf8(first.author),
                "reply_number", t.posts.size() - 1, "view_number", t.views, "last_reply_time", t.lastReply(),
                "new_post", System.currentTimeMillis() - t.lastReply().getTime() < 24 * 3600 * 1000L,
                "short_content", utf8(shortContent));
    }

    private static List<Topic> sorted(List<Topic> topics) {
        List<Topic> copy = new ArrayList<Topic>(topics);
        copy.sort((a, b) -> b.lastReply().compareTo(a.lastReply()));
        return copy;
    }

    /** Items start..end, 0-based and inclusive, clipped to the list. */
    private static <T> List<T> page(List<T> all, int start, int end) {
        int from = Math.min(Math.max(start, 0), all.size());
        return all.subList(from, Math.max(from, Math.min(end + 1, all.size())));
    }

    private void pause() {
        try {
            Thread.sleep(downloadPauseMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static synchronized byte[] png() throws IOException {
        if (sPng == null) {
            BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x33, 0x99, 0xcc));
            g.fillRect(0, 0, 640, 480);
            g.setColor(Color.WHITE);
            g.fillOval(160, 80, 320, 320);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            sPng = out.toByteArray();
        }
        return sPng;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private static String value(Object v) {
        StringBuilder sb = new StringBuilder("<value>");
        if (v instanceof String) {
            sb.append("<string>").append(((String) v).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        } else if (v instanceof byte[]) {
            sb.append("<base64>").append(Base64.getEncoder().encodeToString((byte[]) v)).append("</base64>");
        } else if (v instanceof Integer) {
            sb.append("<int>").append(v).append("</int>");
        } else if (v instanceof Boolean) {
            sb.append("<boolean>").append((Boolean) v ? 1 : 0).append("</boolean>");
        } else if (v instanceof Date) {
            sb.append("<dateTime.iso8601>").append(new SimpleDateFormat(DATE_FORMAT).format((Date) v))
                    .append("</dateTime.iso8601>");
        } else if (v instanceof Object[]) {
            sb.append("<array><data>");
            for (Object item : (Object[]) v) {
                sb.append(value(item));
            }
            sb.append("</data></array>");
        } else if (v instanceof Map) {
            sb.append("<struct>");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append("<member><name>").append(e.getKey()).append("</name>").append(value(e.getValue()))
                        .append("</member>");
            }
            sb.append("</struct>");
        } else {
            throw new IllegalArgumentException("no XML-RPC type for " + v);
        }
        return sb.append("</value>").toString();
    }

    private static Object parse(Element value) throws Exception {
        Element typed = child(value.getFirstChild());
        if (typed == null) {
            return value.getTextContent();
        }
        String text = typed.getTextContent();
        switch (typed.getTagName()) {
            case "string":
                return text;
            case "i4":
            case "int":
                return Integer.valueOf(text.trim());
            case "boolean":
                return "1".equals(text.trim());
            case "dateTime.iso8601":
                return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
            case "base64":
                return Base64.getMimeDecoder().decode(text.trim());
            case "array": {
                List<Object> items = new ArrayList<Object>();
                Element data = child(typed.getFirstChild());
                for (Element e = data == null ? null : child(data.getFirstChild()); e != null;
                        e = child(e.getNextSibling())) {
                    items.add(parse(e));
                }
                return items.toArray();
            }
            case "struct": {
                HashMap<String, Object> m = new HashMap<String, Object>();
                for (Element member = child(typed.getFirstChild()); member != null;
                        member = child(member.getNextSibling())) {
                    Element name = child(member.getFirstChild());
                    m.put(name.getTextContent().trim(), parse(child(name.getNextSibling())));
                }
                return m;
            }
            default:
                throw new IllegalArgumentException("unknown type " + typed.getTagName());
        }
    }

    /** The node itself or its first following sibling that is an element. */
    private static Element child(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
