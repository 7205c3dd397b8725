/*
 * Turns XML reply strings from the market service into model objects, with one static method for
 * each reply shape. Each public method builds its own pull parser over the string and checks for a
 * fixed root element, either response or result. It then walks the root's direct children with
 * nextTag, reading attributes from the elements it recognises and passing any other element to
 * skipUnknownTag. Where a wrapper element such as products or topics holds repeated items, a
 * second, inner loop walks those items. Attribute reads go through getAttributeValue and numbers
 * are converted by Utilities; there are no fields, so calls share no state and can come in any
 * order.
 */
package com.galnovio.gfan.market.client;

import android.text.TextUtils;

import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerification;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.CategoryItem;
import com.galnovio.gfan.market.model.Categorys;
import com.galnovio.gfan.market.model.CommentItem;
import com.galnovio.gfan.market.model.Comments;
import com.galnovio.gfan.market.model.Consume;
import com.galnovio.gfan.market.model.DownloadInfo;
import com.galnovio.gfan.market.model.LoginItem;
import com.galnovio.gfan.market.model.Order;
import com.galnovio.gfan.market.model.ProductDetail;
import com.galnovio.gfan.market.model.ProductItem;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.PurchaseLog;
import com.galnovio.gfan.market.model.TopicItem;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.util.Utilities;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    /**
     * Skips the current tag and everything nested inside it.
     *
     * @param parser XmlPullParser
     */
    private static void skipUnknownTag(XmlPullParser parser)
            throws Exception {
        // The tag name is captured while the parser still stands on the START_TAG, because getName
        // reports a different tag once the parser moves.
        String currentTag = parser.getName();
        int type;
        // Reads events until an END_TAG with the captured name appears, discarding nested elements
        // and text along the way, and leaves the parser on that END_TAG so the caller's
        // require(END_TAG, name) check passes. For <extra><a/>x</extra> the events a-start, a-end
        // and the text x are passed over, and the loop stops on the end tag of extra.
        while ((type = parser.next()) > 0
                && (type != XmlPullParser.END_TAG || !parser.getName().equals(
                currentTag))) {
        }
    }

    /**
     * Looks the attribute up with an empty namespace, matching attributes written without a
     * prefix. A missing attribute becomes an empty string, so callers never get null. Surrounding
     * whitespace is trimmed, so a value of " 42 " comes back as "42".
     */
    private static String getAttributeValue(XmlPullParser xpp, String name) {
        String v = xpp.getAttributeValue("", name);
        if (v == null) {
            v = "";
        }
        return v.trim();
    }

    /**
     * @param xmlContent the content to parse
     * @return LoginItem
     */
    public static LoginItem parseLoginInfo(String xmlContent) throws Exception {
        // Stays null unless a user_info element is found, so callers can tell a reply without user
        // data from a filled item.
        LoginItem item = null;

        // Null or empty input returns here, before any parser is built, and raises no exception.
        if (TextUtils.isEmpty(xmlContent)) {
            return item;
        }

        XmlPullParser parser = null;

        // A new factory and parser are made on every call, and nothing is kept between calls.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;

        // Moves to the first start tag, passing over any XML declaration and whitespace. require
        // then throws if the root is not named response, so a reply with a different root never
        // produces an item.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        // Visits each direct child of response. nextTag returns END_TAG once it reaches the
        // closing response tag, which ends the loop. It throws if non-whitespace text sits between
        // children.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // Attributes can only be read while the parser is on the start tag, so uid and
            // isActive are taken before moving on. If several user_info elements appear, each one
            // replaces the item built before it.
            if ("user_info".equals(name)) {
                item = new LoginItem();
                item.uid = Utilities.getInt(getAttributeValue(parser, "uid"));
                item.isActive = Utilities
                        .getBoolean(getAttributeValue(parser, "isActive"));

                // Moves to the element's own end tag. For <user_info uid="7" isActive="true"/> the
                // self-closing tag gives START_TAG then END_TAG, so the parser lands on the end
                // tag. A user_info holding child elements would land on a start tag instead, and
                // the require below would throw.
                parser.nextTag();
            } else {
                // Unrecognised siblings are consumed whole, so extra elements in the reply do not
                // stop parsing.
                skipUnknownTag(parser);
            }

            // Both branches must leave the parser on this child's end tag; otherwise an
            // XmlPullParserException leaves the method and no result is returned.
            parser.require(XmlPullParser.END_TAG, "", name);
        }

        // Confirms the loop stopped on the closing root tag. Nothing after that tag is read.
        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return item;
    }

    /**
     * @param xmlContent the content to parse
     * @return Products
     */
    public static Products parseProducts(String xmlContent) throws Exception {
        // Remains null when the reply has no products element. A products element with no product
        // children gives an object with an empty list.
        Products items = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return items;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // The paging attributes end_position and total_size sit on the wrapper element and
            // must be read before the inner loop moves the parser off it. A second products
            // element would replace this object and drop the items collected so far.
            if ("products".equals(name)) {
                items = new Products();
                items.endPosition = Utilities.getInt(
                        getAttributeValue(parser, "end_position"));
                items.totalSize = Utilities.getInt(
                        getAttributeValue(parser, "total_size"));

                ProductItem item = null;

                // Inner loop over the wrapper's children. It ends when nextTag reaches the
                // products end tag, which the outer require then checks.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);

                    // Each product is built from attributes alone and appended to productList in
                    // document order. Children with any other name are skipped.
                    if ("product".equals(childName)) {
                        item = new ProductItem();

                        item.pId = Utilities.getInt(
                                getAttributeValue(parser, "p_id"));
                        item.productType = getAttributeValue(parser,
                                "product_type");
                        item.name =
                                getAttributeValue(parser, "name");
                        item.price = Utilities.getInt(
                                getAttributeValue(parser, "price"));
                        item.payCategroy = Utilities.getInt(
                                getAttributeValue(parser, "pay_category"));
                        // app_size is parsed as a long, while the other numeric product attributes
                        // are parsed as ints.
                        item.appSize = Utilities
                                .getLong(getAttributeValue(parser, "app_size"));
                        item.iconUrl =
                                getAttributeValue(parser, "icon_url");
                        item.iconMD5 =
                                getAttributeValue(parser, "icon_md5");
                        item.shortDescription =
                                getAttributeValue(parser,
                                        "short_description");
                        item.rating = Utilities.getInt(
                                getAttributeValue(parser, "rating"));
                        item.sourceType = Utilities.getInt(
                                getAttributeValue(parser, "source_type"));

                        items.productList.add(item);
                        // Advances to the product's own end tag, so product elements must carry no
                        // child elements.
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }

                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return items;
    }

    /**
     * @param xmlContent the content to parse
     * @return Categorys
     */
    public static Categorys parseCategory(String xmlContent) throws Exception {
        Categorys items = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return items;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;

        // The result object is created before parsing, unlike in parseProducts, so any non-empty
        // reply with a valid root returns a non-null Categorys even when it has no categorys
        // element.
        items = new Categorys();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");

        // remote_version is an attribute of the root. It is read while the parser still stands on
        // the response start tag, before the loop's nextTag moves past it.
        items.remoteVersion = Utilities.getInt(getAttributeValue(parser, "remote_version"));

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // categoryId comes from the wrapper element. If several categorys elements occur, the
            // last one's categoryId is kept, while categoryList keeps collecting items from all of
            // them because the object is never recreated.
            if ("categorys".equals(name)) {
                items.categoryId = Utilities.getInt(
                        getAttributeValue(parser, "category_id"));
                CategoryItem item = null;

                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);

                    // Each category takes its id and name from attributes and is appended in
                    // document order.
                    if ("category".equals(childName)) {
                        item = new CategoryItem();
                        item.categoryId = Utilities.getInt(
                                getAttributeValue(parser, "category_id"));
                        item.categoryName =
                                getAttributeValue(parser, "category_name");
                        items.categoryList.add(item);
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }

                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return items;
    }

    /**
     * @param xmlContent the content to parse
     * @return Comments
     */
    public static Comments parseComments(String xmlContent) throws Exception {
        // Stays null when no comments element is present, matching parseProducts.
        Comments items = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return items;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // end_position and total_size are read from the wrapper before its children are
            // visited, as in parseProducts.
            if ("comments".equals(name)) {
                items = new Comments();
                items.endPosition = Utilities.getInt(
                        getAttributeValue(parser, "end_position"));
                items.totalSize = Utilities.getInt(
                        getAttributeValue(parser, "total_size"));

                CommentItem item = null;

                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);

                    // Each comment's id, author, date and text all come from attributes. The
                    // comment text is trimmed like every other value read through
                    // getAttributeValue.
                    if ("comment".equals(childName)) {
                        item = new CommentItem();
                        item.commentId = Utilities.getInt(
                                getAttributeValue(parser, "comment_id"));
                        item.author = getAttributeValue(parser, "author");
                        // date is kept as the raw long parsed from the attribute, with no further
                        // conversion.
                        item.date = Utilities.getLong(
                                getAttributeValue(parser, "date"));
                        item.comment =
                                getAttributeValue(parser, "comment");
                        items.commentList.add(item);
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }

                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return items;
    }

    /**
     * @param xmlContent the content to parse
     * @return DownloadInfo
     */
    public static DownloadInfo parseDownloadInfo(String xmlContent)
            throws Exception {
        // Null unless a download_info element is found.
        DownloadInfo info = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return info;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // Reads p_id, url and filemd5 from the attributes. If more than one download_info
            // appears, the last one replaces the earlier object.
            if ("download_info".equals(name)) {
                info = new DownloadInfo();
                info.pId = Utilities.getInt(getAttributeValue(parser, "p_id"));
                info.url = getAttributeValue(parser, "url");
                info.fileMD5 = getAttributeValue(parser, "filemd5");
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return info;
    }

    /**
     * @param xmlContent the content to parse
     * @return UpgradeInfo list
     */
    public static List<UpgradeInfo> parseUpgrades(String xmlContent)
            throws Exception {
        // Null when no products wrapper is present, and an empty list when the wrapper has no
        // product entries.
        List<UpgradeInfo> items = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return items;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // Uses the same products and product element names as parseProducts, but keeps only
            // p_id and version_code for each entry.
            if ("products".equals(name)) {
                items = new ArrayList<UpgradeInfo>();

                UpgradeInfo item = null;

                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);

                    if ("product".equals(childName)) {
                        item = new UpgradeInfo();

                        item.pId = Utilities.getInt(
                                getAttributeValue(parser, "p_id"));
                        // The version field is filled from the version_code attribute.
                        item.version = Utilities.getInt(
                                getAttributeValue(parser, "version_code"));
                        items.add(item);
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }

                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return items;
    }

    /**
     * @param xmlContent the content to parse
     * @return ProductDetail
     */
    public static ProductDetail parseProductDetail(String xmlContent)
            throws Exception {
        // Stays null only for empty input. Once parsing starts, a ProductDetail is always built,
        // as the next lines show.
        ProductDetail detail = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
            return detail;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        // Created before the root is checked, so a well-formed reply always yields a
        // ProductDetail. Fields with no matching product element keep their initial values.
        detail = new ProductDetail();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        // remote_version is read from the root start tag before the loop moves past it.
        detail.remoteVersion = Utilities.getInt(getAttributeValue(parser, "remote_version"));
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // Every detail field is an attribute of a single product element. The screenshots and
            // their md5 values are paired by suffix, so screenshot_1 goes with screenmd5_1, and so
            // on up to 5.
            if ("product".equals(name)) {
                detail.pId = Utilities.getInt(getAttributeValue(parser, "p_id"));
                detail.publishTime = Utilities.getLong(getAttributeValue(parser, "publish_time"));
                detail.versionName = getAttributeValue(parser, "version_name");
                detail.authorName = getAttributeValue(parser, "author_name");
                detail.downloadCount = Utilities.getInt(getAttributeValue(parser, "download_count"));
                // The attribute read here is ratings_count, in the plural, although the field is
                // named ratingCount.
                detail.ratingCount = Utilities.getInt(getAttributeValue(parser, "ratings_count"));
                detail.screenshot1 = getAttributeValue(parser, "screenshot_1");
                detail.screenshot2 = getAttributeValue(parser, "screenshot_2");
                detail.screenshot3 = getAttributeValue(parser, "screenshot_3");
                detail.screenshot4 = getAttributeValue(parser, "screenshot_4");
                detail.screenshot5 = getAttributeValue(parser, "screenshot_5");
                detail.screenmd5_1 = getAttributeValue(parser, "screenmd5_1");
                detail.screenmd5_2 = getAttributeValue(parser, "screenmd5_2");
                detail.screenmd5_3 = getAttributeValue(parser, "screenmd5_3");
                detail.screenmd5_4 = getAttributeValue(parser, "screenmd5_4");
                detail.screenmd5_5 = getAttributeValue(parser, "screenmd5_5");
                detail.longDescription = getAttributeValue(parser, "long_description");
                detail.commentsCount = Utilities.getInt(getAttributeValue(parser, "comments_count"));
                detail.versionCode = Utilities.getInt(getAttributeValue(parser, "version_code"));
                detail.packageName = getAttributeValue(parser, "packagename");
                
                // Moves to the end tag of product, so the element must have no child elements.
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return detail;
    }

    /**
     * @param xmlContent the content to parse
     * @return Consume
     */
    public static Consume parseConsume(String xmlContent) throws Exception {
        Consume consume = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
            return consume;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        // Created up front, so any well-formed reply returns a Consume even when neither known
        // child is present.
        consume = new Consume();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // nextText reads the element's text content and leaves the parser on its end tag, so
            // no nextTag follows in this branch. For <account_balance>150</account_balance> the
            // text "150" is passed to Utilities.getInt. Unlike attribute values, this text is not
            // trimmed here.
            if ("account_balance".equals(name)) {
                consume.accountBalance = Utilities.getInt(parser.nextText());
            } else if ("purchase_history".equals(name)) {
                // purchase_history holds day, week, month and total children. Each one carries
                // app_amount and obi_amount attributes that fill one pair of fields. A period
                // missing from the reply leaves its pair untouched, and a repeated period
                // overwrites its pair.
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);
                    
                    if ("day".equals(childName)) {
                        consume.dayAppAmount = Utilities.getInt(getAttributeValue(parser, "app_amount"));
                        consume.dayOAmount = Utilities.getInt(getAttributeValue(parser, "obi_amount"));
                        parser.nextTag();
                    } else if ("week".equals(childName)) {
                        consume.weekAppAmount = Utilities.getInt(getAttributeValue(parser, "app_amount"));
                        consume.weekOAmount = Utilities.getInt(getAttributeValue(parser, "obi_amount"));
                        parser.nextTag();
                    } else if ("month".equals(childName)) {
                        consume.monthAppAmount = Utilities.getInt(getAttributeValue(parser, "app_amount"));
                        consume.monthOAmount = Utilities.getInt(getAttributeValue(parser, "obi_amount"));
                        parser.nextTag();
                    } else if ("total".equals(childName)) {
                        consume.totalAppAmount = Utilities.getInt(getAttributeValue(parser, "app_amount"));
                        consume.totalOAmount = Utilities.getInt(getAttributeValue(parser, "obi_amount"));
                        parser.nextTag();
                    } else {
                        // Other children of purchase_history are skipped, so the inner require
                        // still finds each child's end tag.
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
                
            } else {
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG, "", name);
        }
        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return consume;
    }

    /**
     * @param xmlContent the content to parse
     * @return BuyLog list
     */
    public static List<BuyLog> parseBuyLog(String xmlContent)
            throws Exception {
        // Null when the products wrapper is absent.
        List<BuyLog> items = null;

        if (TextUtils.isEmpty(xmlContent)) {
            return items;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("products".equals(name)) {
                items = new ArrayList<BuyLog>();

                BuyLog item = null;

                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);

                    // Each product entry gives a BuyLog with p_id and package_name, appended in
                    // document order.
                    if ("product".equals(childName)) {
                        item = new BuyLog();

                        item.pId = Utilities.getInt(
                                getAttributeValue(parser, "p_id"));
                        item.packageName = getAttributeValue(parser, "package_name");
                        items.add(item);
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }

                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return items;
    }

    /**
     * @param xmlContent the content to parse
     * @return int value
     */
    public static int parseMyRating(String xmlContent)
            throws Exception {
        // -1 is returned both for empty input and for a reply with no rating element, so it serves
        // as the not-found value.
        int value = -1;
        
        if (TextUtils.isEmpty(xmlContent)) {
            return value;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            // The value attribute of rating is parsed as an int. If several rating elements
            // appear, the last one wins.
            if ("rating".equals(name)) {
                value = Utilities.getInt(
                        getAttributeValue(parser, "value"));
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return value;
    }

    /**
     * Parses the charge response.
     *
     * @param xmlContent the content to parse
     * @return the order id
     */
    public static String parseCharge(String xmlContent) throws Exception {
        // Null is returned only for empty input.
        String orderID = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
            return orderID;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        // Reset to an empty string once parsing starts, so a well-formed reply without pay_result
        // returns "" rather than null.
        orderID = "";
        parser.nextTag();
        // Charge replies use result as their root instead of response. A response root makes
        // require throw.
        parser.require(XmlPullParser.START_TAG, "",
                "result");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("pay_result".equals(name)) {
                // Only order_id is taken from pay_result. Any other attributes on it are ignored.
                orderID = getAttributeValue(parser, "order_id");
                
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "result");

        return orderID;
    }
    
    /**
     * Parses the charge status of a single order.
     *
     * @param xmlContent the content to parse
     * @return the status, or -1 if none was found
     */
    public static int parseQueryChargeResultByOderID(String xmlContent) throws Exception {
		// -1 is returned for empty input and for a reply with no pay_result element.
		int status = -1;

        if (TextUtils.isEmpty(xmlContent)) {
            return status;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));

        String name = null;
        parser.nextTag();
        // Uses the result root, like parseCharge.
        parser.require(XmlPullParser.START_TAG, "",
                "result");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("pay_result".equals(name)) {
                // The status attribute is parsed as an int. With several pay_result elements, the
                // last one's status is returned.
                status = Utilities.getInt(getAttributeValue(parser, "status"));
                
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "result");

        return status;
    }

    /**
     * Parses the charge history query response.
     *
     * @param xmlContent the content to parse
     * @return Order list
     */
    public static List<Order> parseQueryChargeResult(String xmlContent) throws Exception {
        List<Order> orders = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
            return orders;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));
        Order order = null;
        String name = null;
        // Created for any non-empty input, so a reply with no pay_result children returns an empty
        // list rather than null.
        orders = new ArrayList<Order>();
        
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "result");
        // pay_result elements sit directly under result, with no wrapper element. A new Order is
        // made on every pass, but it is added only in the pay_result branch, so skipped elements
        // leave no entry.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            order = new Order();
            
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("pay_result".equals(name)) {
                order.orderId = getAttributeValue(parser, "order_id");
                order.payType = getAttributeValue(parser, "pay_type");
                // card_credit and status become ints and time becomes a long, while order_id and
                // pay_type stay as strings.
                order.cardCredit = Utilities.getInt(getAttributeValue(parser, "card_credit"));
                order.status = Utilities.getInt(getAttributeValue(parser, "status"));
                order.time = Utilities.getLong(getAttributeValue(parser, "time"));

                orders.add(order);
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "result");

        return orders;
    }

    /**
     * Parses the card list sync response.
     *
     * @param xmlContent the content to parse
     * @return CardsVerifications
     */
    public static CardsVerifications parseSyncCardInfoResult(String xmlContent) throws Exception {
        CardsVerifications cardsVerifications = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
        	return cardsVerifications;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));
        CardsVerification cardsVerification = null;
        String name = null;
        // Created before the root is checked, so a well-formed reply always returns an object
        // whose cards list holds only the card elements found.
        cardsVerifications = new CardsVerifications();
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "result");
        // remote_version on the result root is stored as version. It must be read before the
        // loop's nextTag leaves the root start tag.
        cardsVerifications.version = Utilities.getInt(getAttributeValue(parser, "remote_version"));
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // A new entry is made on every pass, but it is added to cards only when the element is
            // named card.
            cardsVerification = new CardsVerification();
            
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("card".equals(name)) {
                cardsVerification.name = getAttributeValue(parser, "name");
                cardsVerification.pay_type = getAttributeValue(parser, "pay_type");
                // account_len and password_len are parsed into accountNum and passwordNum, while
                // credit is kept as a string.
                cardsVerification.accountNum = Utilities.getInt(getAttributeValue(parser, "account_len"));
                cardsVerification.passwordNum = Utilities.getInt(getAttributeValue(parser, "password_len"));
                cardsVerification.credit = getAttributeValue(parser, "credit");
                cardsVerifications.cards.add(cardsVerification);
                parser.nextTag();
            } else {
                skipUnknownTag(parser);
            }

            parser.require(XmlPullParser.END_TAG, "", name);
        }

        parser.require(XmlPullParser.END_TAG, "",
                "result");

        return cardsVerifications;
    }

    /**
     * Parses the purchase detail log response.
     *
     * @param xmlContent the content to parse
     * @return PurchaseLog list
     */
    public static List<PurchaseLog> parsePurchaseDetailLog(String xmlContent) throws Exception {
        // Null when the purchase_logs wrapper is absent, and an empty list when the wrapper has no
        // log entries.
        List<PurchaseLog> logs = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
        	return logs;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));
        PurchaseLog purchaseLog = null;
        String name = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("purchase_logs".equals(name)) {
                // A second purchase_logs element would start a fresh list and drop the logs read
                // before it.
                logs = new ArrayList<PurchaseLog>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);
                    
                    // Each log takes its name, category, price and time from attributes. price is
                    // parsed as an int and time as a long.
                    if ("log".equals(childName)) {
                        purchaseLog = new PurchaseLog();
                        purchaseLog.name = getAttributeValue(parser, "name");
                        purchaseLog.category = getAttributeValue(parser, "category");
                        purchaseLog.price = Utilities.getInt(getAttributeValue(parser, "price"));
                        purchaseLog.time = Utilities.getLong(getAttributeValue(parser, "time"));
                        logs.add(purchaseLog);
                        
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG, "", name);
        }
        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return logs;
    }

    /**
     * Parses a topic list response.
     *
     * @param xmlContent the content to parse
     * @return TopicItem list
     */
    public static List<TopicItem> parseTopicItem(String xmlContent) throws Exception {
        // Null when the topics wrapper is absent, and an empty list when it has no topic entries.
        List<TopicItem> topicItems = null;
        
        if (TextUtils.isEmpty(xmlContent)) {
        	return topicItems;
        }

        XmlPullParser parser = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        parser = factory.newPullParser();
        parser.setInput(
                new StringReader(xmlContent));
        TopicItem topicItem = null;
        String name = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, "",
                "response");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            name = parser.getName();
            parser.require(XmlPullParser.START_TAG, "", name);

            if ("topics".equals(name)) {
                // A second topics element would replace this list, keeping only the topics inside
                // the last wrapper.
                topicItems = new ArrayList<TopicItem>();
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String childName = parser.getName();
                    parser.require(XmlPullParser.START_TAG, "", childName);
                    
                    // Each topic takes its name and an int id from attributes and is appended in
                    // document order.
                    if ("topic".equals(childName)) {
                        topicItem = new TopicItem();
                        topicItem.name = getAttributeValue(parser, "name");
                        topicItem.id = Utilities.getInt(getAttributeValue(parser, "id"));
                        topicItems.add(topicItem);
                        
                        parser.nextTag();
                    } else {
                        skipUnknownTag(parser);
                    }
                    parser.require(XmlPullParser.END_TAG, "", childName);
                }
            } else {
                skipUnknownTag(parser);
            }
            parser.require(XmlPullParser.END_TAG, "", name);
        }
        parser.require(XmlPullParser.END_TAG, "",
                "response");

        return topicItems;
    }
}
