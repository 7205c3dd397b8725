/*
 * Holds the app's shared string and integer constants: lower-case keys and request names, two
 * server URLs, the on-disk cache folder, and small integer codes for content types, authorization
 * results and download states. The class holds no logic, and other classes read these fields
 * directly; for example, SessionManager resolves CACHE_DIR under the context's cache directory.
 */
package com.galnovio.gfan.bbs;

public class Constants {
    public static final String BASE_URL = "http://bbs.forum.example/";
    public static final String XML_RPC_URL = "http://bbs.forum.example/plugins/mobile/mobiquo/mobiquo.php";
    /**
     * These strings are plain identifiers, and request names such as get_forum or create_topic sit
     * in one list with response field keys such as topic_id or post_time, with no grouping between
     * them.
     */
    public static final String REPLY_TOPIC = "reply_topic";
    public static final String ENCODING_UTF8 = "utf-8";
    public static final String GET_FORUM = "get_forum";
    public static final String GET_TOPIC = "get_topic";
    /**
     * TITLE and HOME_TITLE both hold "title", and HOME_DATA and INTENT_DATA both hold "data", so
     * each pair compares equal at runtime and cannot be told apart by value.
     */
    public static final String TITLE = "title";
    public static final String TOPICS = "topics";
    public static final String TOTAL_TOPIC_NUM = "total_topic_num";
    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_TITLE = "topic_title";
    public static final String TOPIC_AUTHOR_NAME = "topic_author_name";
    public static final String POST_TIME = "post_time";
    public static final String REPLY_NUMBER = "reply_number";
    public static final String NEW_POST = "new_post";
    public static final String SUB_ONLY = "sub_only";
    public static final String FORUM_ID = "forum_id";
    public static final String FORUM_NAME = "forum_name";
    public static final String LOGO_URL = "logo_url";
    public static final String APP_NAME = "gfanclient";
    public static final String POSTS = "posts";
    public static final String TOTAL_POST_NUM = "total_post_num";
    public static final String VALID_FLAG = "valid_flag";
    public static final String ICON_URL = "icon_url";
    public static final String POST_TITLE = "post_title";
    public static final String POST_ID = "post_id";
    public static final String POST_AUTHOR_NAME = "post_author_name";
    public static final String USER_NAME = "username";
    public static final String CREATE_TOPIC = "create_topic";
    public static final String POST_RESULT = "result";
    public static final String POST_CONTENT = "post_content";
    public static final String GET_HOME_DATA = "get_home_data";
    public static final String HOME_TITLE = "title";
    public static final String HOME_TYPE = "type";
    public static final String HOME_DATA = "data";
    public static final String GET_THREAD = "get_thread";
    /**
     * Unlike the other keys, this value is a whole key=value pair, srchfilter=digest, so it reads
     * as a ready query fragment rather than a bare key.
     */
    public static final String SEARCH_TOP = "srchfilter=digest";
    public static final String VIEW_NUMBER = "view_number";
    public static final String ALL_IMAGE = "allimage";
    public static final String ATTACHMENTS = "attachments";
    public static final String URL = "url";
    public static final String THUMBNAIL_URL = "thumbnail_url";
    public static final String UPDATE_INFO = "update_info";
    public static final String USER_ID = "user_id";
    public static final String PASSWORD = "password";
    public static final String ATTACHMENT_NAME = "file_name";
    public static final String ATTACHMENT_ICON = "pic_icon";
    public static final String ATTACHMENT_INFO = "click_info";
    public static final String ATTACHMENT_AUTHORITY = "attachment_authority";
    public static final String AUTHORIZE_RESULT = "authorize_result";
    public static final String AUTHORIZE_USER = "authorize_user";
    public static final String AUTHOR_INFO = "author_info";
    public final static String SHORT_CONTENT = "short_content";
    public final static String GROUP_TITLE = "group_title";
    public final static String CHILD = "child";
    public final static String PREFIXES = "prefixes";
    public final static String PREFIX_ID = "prefix_id";
    public final static String PREFIX_DISPLAY_NAME = "prefix_display_name";
    public static final String TODAY_POSTS = "today_posts";
    public static final String SEARCH = "search";
    public static final String LAST_REPLY_TIME = "last_reply_time";

    /**
     * XML-RPC fault code of a refused login.
     */
    public final static int FAULT_LOGIN_FAILED = 20;

    /**
     * This is a relative folder, not an absolute path: SessionManager joins it onto
     * Context.getCacheDir(), so cached images land in a gfan/cache subfolder of the app's private
     * cache.
     */
    public static final String CACHE_DIR = "gfan/cache";
    public final static String DATA_TYPE = "data_type";
    public final static String FIRST_TIME = "first_time";

    /**
     * Content type codes run from 0 to 4 without gaps, so a value outside that range matches none
     * of them.
     */
    public final static int TYPE_CONTENT = 0;
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_URL = 2;
    public static final int TYPE_ATTACHMENT = 3;
    public static final int TYPE_APK = 4;
    /**
     * AUTHORIZE_SUCCESS has the same value, 20, as FAULT_LOGIN_FAILED above, so an int alone does
     * not show which of the two was meant; AUTHORIZE_FAILURE is 50.
     */
    public static final int AUTHORIZE_SUCCESS = 20;
    public static final int AUTHORIZE_FAILURE = 50;

    public static final String TOPIC_CONTENT = "topic_content";

    public final static String CONTENT_TYPE = "content_type";
    public final static String INTENT_DATA = "data";
    public static final String DOWNLOAD_STATUS = "download_status";
    public static final String DOWNLOAD_DATA = "download_data";

    /**
     * Download states are READY 0, DOWNLOADING 1 and DOWNLOADED 2, with RETRY set apart at -1
     * below the others.
     */
    public static final int READY = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int RETRY = -1;
}
