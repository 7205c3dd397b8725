/*
 * Loads the seed data once per reset from the XML file into plain holder objects. Icons,
 * screenshots and APKs are generated from the product id alone rather than read from stored files,
 * so every product gets coloured shapes and random filler. The bytes are cached in a static map
 * keyed by path. One JVM therefore keeps the first bytes made for each path, even after reset
 * loads the file again.
 */
package stubs;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Market servers' stand-in for tests: the seed data read from stubs/market-data.xml, and the
 * binary bits served from it (PNG icons and screenshots drawn with javax.imageio, small APK files
 * made as zip archives). Read-only once loaded; MarketServer keeps the state that changes.
 */
final class MarketData {

    static final String H = "http://apk.market.example/";

    static final String DATA_FILE = "stubs/market-data.xml";

    /** Made once per JVM: the same URL always serves the same bytes. */
    private static final Map<String, byte[]> BINARIES = new ConcurrentHashMap<>();

    static final class Group {
        String cord;
        int id;
        String label;
        final List<Category> categories = new ArrayList<>();
    }

    static final class Category {
        int id;
        String name;
        Group group;
    }

    static final class Topic {
        int id;
        String name;
    }

    static final class Card {
        String name;
        String payType;
        int accountLen;
        int passwordLen;
        String credit;
    }

    static final class SeedUser {
        int uid;
        String username;
        String password;
        String email;
        String nickname;
    }

    static final class SeedComment {
        String author;
        long date;
        String text;
    }

    static final class Product {
        int pId;
        String name;
        String packageName;
        Category category;
        final Set<Integer> topics = new LinkedHashSet<>();
        int payCategory;
        int price;
        int downloads;
        long publishTime;
        int versionCode;
        String versionName;
        String author;
        int rating;
        int ratingsCount;
        int screenshots;
        int sourceType;
        String shortDescription;
        String longDescription;
        final List<SeedComment> comments = new ArrayList<>();

        boolean paid() {
            return payCategory == 2;
        }

        String iconPath() {
            return "/icon/" + pId + ".png";
        }

        String screenshotPath(int n) {
            return "/shot/" + pId + "_" + n + ".png";
        }

        String apkPath() {
            return "/apk/" + pId + ".apk";
        }
    }

    String updateVersion;
    int updateVersionCode;
    String updateDesc;
    String updateLink;
    int cardVersion;
    final List<Card> cards = new ArrayList<>();
    final List<SeedUser> users = new ArrayList<>();
    int categoryVersion;
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final List<Topic> topics = new ArrayList<>();
    final Map<Integer, Product> products = new LinkedHashMap<>();

    static MarketData load() {
        File file = new File(DATA_FILE);
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(file);
            return new MarketData(doc.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalStateException("can't read " + file.getAbsolutePath(), e);
        }
    }

    private MarketData(Element root) throws ParseException {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        time.setTimeZone(TimeZone.getTimeZone("GMT+8"));

        Element update = first(root, "update");
        updateVersion = update.getAttribute("version");
        updateVersionCode = Integer.parseInt(update.getAttribute("version_code"));
        updateDesc = update.getAttribute("desc");
        updateLink = update.getAttribute("link");

        for (Element e : children(root, "user")) {
            SeedUser u = new SeedUser();
            u.uid = Integer.parseInt(e.getAttribute("uid"));
            u.username = e.getAttribute("username");
            u.password = e.getAttribute("password");
            u.email = e.getAttribute("email");
            u.nickname = e.getAttribute("nickname");
            users.add(u);
        }

        cardVersion = Integer.parseInt(first(root, "cards").getAttribute("remote_version"));
        for (Element e : children(root, "card")) {
            Card c = new Card();
            c.name = e.getAttribute("name");
            c.payType = e.getAttribute("pay_type");
            c.accountLen = Integer.parseInt(e.getAttribute("account_len"));
            c.passwordLen = Integer.parseInt(e.getAttribute("password_len"));
            c.credit = e.getAttribute("credit");
            cards.add(c);
        }

        categoryVersion = Integer.parseInt(first(root, "categories").getAttribute("remote_version"));
        for (Element g : children(root, "group")) {
            Group group = new Group();
            group.cord = g.getAttribute("cord");
            group.id = Integer.parseInt(g.getAttribute("id"));
            group.label = g.getAttribute("label");
            for (Element e : children(g, "category")) {
                Category c = new Category();
                c.id = Integer.parseInt(e.getAttribute("id"));
                c.name = e.getAttribute("name");
                c.group = group;
                group.categories.add(c);
                categories.put(c.id, c);
            }
            groups.put(group.cord, group);
        }

        for (Element e : children(root, "topic")) {
            Topic t = new Topic();
            t.id = Integer.parseInt(e.getAttribute("id"));
            t.name = e.getAttribute("name");
            topics.add(t);
        }

        for (Element e : children(root, "product")) {
            Product p = new Product();
            p.pId = Integer.parseInt(e.getAttribute("p_id"));
            p.name = e.getAttribute("name");
            p.packageName = e.getAttribute("package");
            p.category = categories.get(Integer.parseInt(e.getAttribute("category")));
            for (String t : e.getAttribute("topics").split(",")) {
                if (!t.trim().isEmpty()) {
                    p.topics.add(Integer.parseInt(t.trim()));
                }
            }
            p.payCategory = Integer.parseInt(e.getAttribute("pay_category"));
            p.price = Integer.parseInt(e.getAttribute("price"));
            p.downloads = Integer.parseInt(e.getAttribute("downloads"));
            p.publishTime = time.parse(e.getAttribute("publish")).getTime();
            p.versionCode = Integer.parseInt(e.getAttribute("version_code"));
            p.versionName = e.getAttribute("version_name");
            p.author = e.getAttribute("author");
            p.rating = Integer.parseInt(e.getAttribute("rating"));
            p.ratingsCount = Integer.parseInt(e.getAttribute("ratings_count"));
            p.screenshots = Math.min(5, Integer.parseInt(e.getAttribute("screenshots")));
            p.sourceType = Integer.parseInt(e.getAttribute("source_type"));
            p.shortDescription = e.getAttribute("short");
            p.longDescription = first(e, "description").getTextContent().trim();
            for (Element c : children(e, "comment")) {
                SeedComment sc = new SeedComment();
                sc.author = c.getAttribute("author");
                sc.date = time.parse(c.getAttribute("date")).getTime();
                sc.text = c.getTextContent().trim();
                p.comments.add(sc);
            }
            products.put(p.pId, p);
        }
    }

    private static Element first(Element parent, String tag) {
        return (Element) parent.getElementsByTagName(tag).item(0);
    }

    private static List<Element> children(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            out.add((Element) list.item(i));
        }
        return Collections.unmodifiableList(out);
    }

    // ---- binary bits ----

    /** The bytes served at a path of the market's hosts, or null when the path is none of them. */
    byte[] binary(String path) {
        byte[] b = BINARIES.get(path);
        if (b != null) {
            return b;
        }
        b = make(path);
        if (b != null) {
            BINARIES.put(path, b);
        }
        return b;
    }

    private byte[] make(String path) {
        try {
            if (path.equals(updatePath())) {
                return apk("com.zalmevik.gfan", updateVersionCode, updateVersion, 9999, null);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("/(icon|shot|apk)/(\\d+)(?:_(\\d))?\\.(png|apk)").matcher(path);
            if (!m.matches()) {
                return null;
            }
            Product p = products.get(Integer.parseInt(m.group(2)));
            if (p == null) {
                return null;
            }
            switch (m.group(1)) {
                case "icon":
                    return m.group(3) == null && "png".equals(m.group(4)) ? icon(p.pId) : null;
                case "shot":
                    int n = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
                    return n >= 1 && n <= p.screenshots ? screenshot(p.pId, n) : null;
                default:
                    return m.group(3) == null && "apk".equals(m.group(4))
                            ? apk(p.packageName, p.versionCode, p.versionName, p.pId, binary(p.iconPath()))
                            : null;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    String updatePath() {
        return java.net.URI.create(updateLink).getPath();
    }

    static String md5Hex(byte[] b) {
        return b == null ? "" : DigestUtils.md5Hex(b);
    }

    private static Color colorOf(int seed) {
        float hue = (seed * 0.618034f) % 1f;
        return Color.getHSBColor(hue, 0.6f, 0.85f);
    }

    private static byte[] icon(int pId) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(colorOf(pId));
        g.fillRoundRect(2, 2, 44, 44, 12, 12);
        g.setColor(Color.WHITE);
        g.fillOval(14, 14, 20, 20);
        g.dispose();
        return png(img);
    }

    private static byte[] screenshot(int pId, int n) throws IOException {
        BufferedImage img = new BufferedImage(120, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colorOf(pId));
        g.fillRect(0, 0, 120, 200);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 120, 24);
        g.setColor(colorOf(pId + n * 7).darker());
        for (int i = 0; i < n; i++) {
            g.fillRect(10, 36 + i * 30, 100, 20);
        }
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A small zip laid out like an APK: a text manifest, an icon and some filler "code". */
    private static byte[] apk(String pkg, int versionCode, String versionName, int seed, byte[] icon)
            throws IOException {
        // No signature entries are written, and classes.dex holds random bytes, so Android's
        // package installer would refuse this archive. Here its bytes serve only as the download
        // itself and as the source of app_size and filemd5.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + pkg + "\" versionCode=\"" + versionCode
                    + "\" versionName=\"" + versionName + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            if (icon != null) {
                zip.putNextEntry(entry("res/drawable/icon.png"));
                zip.write(icon);
                zip.closeEntry();
            }
            byte[] code = new byte[24 * 1024];
            new Random(seed).nextBytes(code);
            zip.putNextEntry(entry("classes.dex"));
            zip.write(code);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Entries carry a fixed time, so the same APK has the same bytes (and MD5) in every run. */
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1320000000000L);
        return e;
    }
}
