/*
 * Turns forum post text containing BBCode into display forms, and converts between strings and
 * UTF-8 bytes. Both parsers walk the same loose tag pattern with a cursor pos: they emit the plain
 * text before each match, test the match against the img and url patterns (and, in
 * parseBBCodeContent only, quote), and move pos past the tag only when one of these fits. An
 * unrecognised tag leaves pos at its start, so its raw text comes out later as ordinary text.
 * parseBBCodeContent gives one styled SpannableStringBuilder plus a URL-to-label map, while
 * analyzeContent gives a list of typed segment maps with attachments appended last.
 */
package com.galnovio.gfan.bbs.common;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.QuoteSpan;
import android.text.style.URLSpan;
import android.util.Log;

import com.galnovio.gfan.bbs.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtil {

    private static final String TAG = "TextUtil";

    private static final String BB_CODE = "\\[[^\\s]+?\\]((\\s|\\S)*?)\\[/[^\\s]+?\\]";
    private static final String IMAGE_CODE = "\\[img\\]((\\s|\\S)*?)\\[/img\\]";
    /**
     * Group 1 is the target, which needs a letter scheme plus "://" and no brackets; group 2 is
     * the link text and may be empty. "[url]x[/url]" or a target without a scheme does not match.
     */
    private static final String URL_CODE = "\\[url=([A-Za-z]+://[^\\]\\[]*)\\]((\\s|\\S)*?)\\[/url\\]";
    private static final String QUOTE_CODE = "\\[quote\\]((\\s|\\S)*?)\\[/quote\\]";

    private static final Pattern BB_CODE_PATTERN = Pattern.compile(BB_CODE, Pattern.MULTILINE);
    private static final Pattern IMAGE_CODE_PATTERN = Pattern.compile(IMAGE_CODE, Pattern.MULTILINE);
    private static final Pattern URL_CODE_PATTERN = Pattern.compile(URL_CODE, Pattern.MULTILINE);
    private static final Pattern QUOTE_CODE_PATTERN = Pattern.compile(QUOTE_CODE, Pattern.MULTILINE);

	/**
     * 解析BB Code, 将帖子正文中的BBCode提取出来, 生成一个SpannableStringBuilder对象, 并返回。
     * 提取出来的URL地址通过LinkedHashMap outUrls对象返回
     *
     * @param bbcode 要解析的Bbcode内容
     * @param outUrls 返回的URL地址
     * @return SpannableStringBuilder 对象
     */
    public static SpannableStringBuilder parseBBCodeContent(String bbcode, LinkedHashMap<String, String> outUrls) {
        // bbcode must be non-null, and outUrls must be non-null whenever an img or url tag occurs,
        // since both are used unchecked.
        SpannableStringBuilder result = new SpannableStringBuilder();
        Matcher matcher = BB_CODE_PATTERN.matcher(bbcode);
        boolean hasBeenMatched = false;
        int pos = 0;
        int total = bbcode.length();
        int imageNo = 0;
        // Trace for "Hi [img]x.png[/img] bye": the match starts at 3, so "Hi " is appended and pos
        // becomes 3; the 16-character tag appends 图片0 and a newline under a URLSpan, and pos
        // becomes 19; after the loop " bye" (19 to 23) is appended.
        while(matcher.find()) {
            int start = matcher.start();
            // Whitespace-only text between tags is dropped, but pos still moves to the tag start.
            if (start - pos > 0) {
                String text = bbcode.substring(pos, start);
                if (!TextUtils.isEmpty(text.trim())) {
                    result.append(text);
                }
                pos = start;
            }
            String tag = matcher.group();
            if (Pattern.matches(IMAGE_CODE, tag)) {
                Matcher imageM = IMAGE_CODE_PATTERN.matcher(tag);
                if (imageM.find()) {
                    int lastPos = result.length();
                    String imageUrl = imageM.group(1);
                    // Image labels count from 0 in order of appearance, and each label is also
                    // stored in outUrls; a repeated URL replaces its earlier label.
                    String link = "图片" + imageNo++;
                    result.append(link + "\n");
                    URLSpan span = new URLSpan(imageUrl);
                    result.setSpan(span, lastPos, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    pos += tag.length();
                    outUrls.put(imageUrl,link);
                }
            } else if (Pattern.matches(URL_CODE, tag)) {
                Matcher urlM = URL_CODE_PATTERN.matcher(tag);
                if (urlM.find()) {
                    int lastPos = result.length();
                    String url = urlM.group(1);
                    String link = urlM.group(2);
                    if (TextUtils.isEmpty(link)) {
                        result.append(url);
                        outUrls.put(url,url);
                    } else {
                        result.append(link);
                        outUrls.put(url,link);
                    }
                    URLSpan span = new URLSpan(url);
                    result.setSpan(span, lastPos, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    pos += tag.length();
                }
            } else if (Pattern.matches(QUOTE_CODE, tag)) {
                Matcher quoteM = QUOTE_CODE_PATTERN.matcher(tag);
                if (quoteM.find()) {
                    int lastPos = result.length();
                    String quote = quoteM.group(1);
                    result.append(quote);
                    QuoteSpan span = new QuoteSpan();
                    result.setSpan(span, lastPos, result.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    pos += tag.length();
                }
            }
            // Set for every match, handled or not, so a post whose only tags are unrecognised
            // still goes through the tail branch below.
            hasBeenMatched = true;
        }

        // With no tags at all, the whole input is returned unstyled. Otherwise the text from pos on
        // (after the last handled tag, or from an unhandled tag) is appended, even if it is blank.
        if (!hasBeenMatched) {
            result.append(bbcode);
        } else {
            if (pos < total) {
                result.append(bbcode.substring(pos));
            }
            
        }
        return result;    	
    }

	/**
     * 分析帖子内容, 根据内容将其分为文字、图片、rar等下载链接、apk下载链接等片段。
     * @param data 要分析的帖子内容
     * @param attach 帖子附件
     * @return ArrayList<HashMap<String, Object>> 对象, 每一段正文被表示成一个 HashMap
     */
    public static ArrayList<HashMap<String, Object>> analyzeContent(String data, Object[] attach) {
        // Null or empty input yields null, not an empty list.
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // Each element is keyed by Constants.DATA_TYPE: text segments hold a CharSequence under
        // TOPIC_CONTENT, and other segments hold the address under "data" and, except images, the
        // trimmed link text under "file_name".
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        Matcher matcher = BB_CODE_PATTERN.matcher(data);

        int pos = 0;
        int total = data.length();
        boolean hasFind = false;
        // Quote tags are not recognised here, so their raw text, tags included, lands in the
        // following text segment.
        while(matcher.find()) {
            int start = matcher.start();
            if (start - pos > 0) {
                CharSequence text = data.subSequence(pos, start);
                //Bbcode 之前的普通文字
                if (!TextUtils.isEmpty(text.toString().trim())) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put(Constants.DATA_TYPE, Constants.TYPE_CONTENT);
                    item.put(Constants.TOPIC_CONTENT, text);
                    result.add(item);
                }
                pos = start;
            }
            String tag = matcher.group();
            if (Pattern.matches(IMAGE_CODE, tag)) {
                Matcher imageM = IMAGE_CODE_PATTERN.matcher(tag);
                if (imageM.find()) {
                    String url = imageM.group(1);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put(Constants.DATA_TYPE, Constants.TYPE_IMAGE);
                    item.put("data", url);
                    result.add(item);
                    pos += tag.length();
                }
            } else if (Pattern.matches(URL_CODE, tag)) {
                Matcher urlM = URL_CODE_PATTERN.matcher(tag);
                if (urlM.find()) {
                    String url = urlM.group(1);
                    String fileName = urlM.group(2);
                    // An empty link text skips the tag without moving pos or setting hasFind, so
                    // its raw text joins the next text segment, and a post whose only tag is this
                    // one comes back as one text segment.
                    if (TextUtils.isEmpty(fileName)) {
                        continue;
                    }
                    fileName = fileName.trim();
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    // Only all-lowercase or all-uppercase extensions count: "game.APK " trims to
                    // "game.APK" and becomes an apk item, while "game.Apk" becomes a plain url
                    // item.
                    if (fileName.endsWith(".apk") || fileName.endsWith(".APK")) {
                        item.put(Constants.DATA_TYPE, Constants.TYPE_APK);
                        item.put("file_name", fileName);
                        item.put("data", url);
                    } else if (fileName.endsWith(".rar") || fileName.endsWith(".RAR")
                            || fileName.endsWith(".zip") || fileName.endsWith(".ZIP")) {
                        item.put(Constants.DATA_TYPE, Constants.TYPE_ATTACHMENT);
                        item.put("file_name", fileName);
                        item.put("data", url);
                    } else {
                    	item.put(Constants.DATA_TYPE, Constants.TYPE_URL);
                    	item.put("file_name", fileName);
                    	item.put("data", url);
                    }
                    result.add(item);
                    pos += tag.length();
                }
            }
            hasFind = true;
        }
        
        if (!hasFind) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(Constants.DATA_TYPE, hasFind ? Constants.TYPE_IMAGE : Constants.TYPE_CONTENT);
            item.put(Constants.TOPIC_CONTENT, data);
            result.add(item);
        } else if (pos < total) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put(Constants.DATA_TYPE, Constants.TYPE_CONTENT);
            item.put(Constants.TOPIC_CONTENT, data.subSequence(pos, data.length()));
            result.add(item);
        }

        // Attachments follow all body segments. Each element must be a HashMap, or the cast throws
        // ClassCastException; content types other than "image" and "others" are ignored.
        if (attach != null && attach.length > 0) {
            for (Object obj : attach) {
            	HashMap<String, Object> item = (HashMap<String, Object>)obj;
            	String attachContentType = (String)item.get(Constants.CONTENT_TYPE);
            	if ("image".equals(attachContentType)) {
                    HashMap<String, Object> oneItem = new HashMap<String, Object>();
                    oneItem.put(Constants.DATA_TYPE, Constants.TYPE_IMAGE);
                    oneItem.put("data", item.get("url"));
                    result.add(oneItem);
            	} else if ("others".equals(attachContentType)) {
            		HashMap<String, Object> oneItem = new HashMap<String, Object>();
                    oneItem.put(Constants.DATA_TYPE, Constants.TYPE_ATTACHMENT);
                    oneItem.put("file_name", decodeString((byte[])item.get("filename")));
                    oneItem.put("data", item.get("url"));
                    result.add(oneItem);
            	}
            }
        }
        return result;
    }

	/**
	 * 	对 byte数组进行utf-8解码，获得相应的字符串	
	 * @param bytes  要解码的byte数组
	 * @return  解码后的字符	串
	 */
    public static String decodeString(byte[] bytes) {
        // Null input gives "", and an encoding failure is logged and also gives "", so callers
        // never receive null.
        String result = null;
        try {
            result = bytes == null ? "" : new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException", e);
            result = "";
        }
        return result;
    }

	/**
	 * 对字符串进行编码	
	 * @param str 要编码的字符串
	 * @return 编码后的byte数组
	 */
    public static byte[] encodeString(String str) {
        byte[] result = null;
        boolean hasError = false;
        // Null or empty input returns a zero-length array rather than null; hasError only routes
        // this early return.
        if (TextUtils.isEmpty(str)) {
            result = new byte[0];
            hasError = true;
        }
        if (hasError) {
            return result;
        }

        try {
            result = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "UnsupportedEncodingException", e);
            result = new byte[0];
        }
        return result;
    }
}
