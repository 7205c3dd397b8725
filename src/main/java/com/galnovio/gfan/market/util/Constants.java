/*
 * Compile-time constants shared across the market app: Intent extra keys, Activity request and
 * result codes, broadcast and service action strings, and integer codes for download, button,
 * payment and service states. Each is a static final primitive or String with a constant
 * initializer, so Java copies its value into every class that reads it. Changing a value therefore
 * means rebuilding every user, not just this class. What matters is that the writer and the reader
 * of a value agree, such as a sender putting an extra and a receiver reading it by the same key.
 */
package com.galnovio.gfan.market.util;

public class Constants {
	public static final String TAG = "Market";
	/**
	 * The four result codes are the distinct values 1 to 4 (BACK is 0x02, i.e. 2), so a switch
	 * over them has no overlapping cases.
	 */
	public static final int RESULT_CODE_BACK = 0x02;
	public static final int RESULT_CODE_NORMAL = 0x03;
	public static final int RESULT_CODE_GUEST = 0x01;
	public static final int RESULT_CODE_QUIT = 4;

	public static final String SUFFIX_APK = "apk";

	/**
	 * Extras are looked up by exact key text, so the code putting an extra and the Activity
	 * reading it must use the same constant; two keys with equal text would overwrite each other
	 * in one Intent.
	 */
	public static final String EXTRA_KEY_ISBACKHOME = "extra.key.isbackhome";

	public static final String EXTRA_KEY_PRODUCT_ID = "extra.key.pid";
	public static final String EXTRA_KEY_NAME = "extra.key.name";
	public static final String EXTRA_KEY_SHORT_DES = "extra.key.short.des";
	public static final String EXTRA_KEY_SCREENSHOT_ID = "extra.key.screenshot.id";
	public static final String EXTRA_KEY_INSTALL_PATH = "extra.key.install.path";
	public static final String EXTRA_KEY_PAY_CARD_ID = "extra.key.pay.card.id";
	public static final String EXTRA_KEY_AUTO_LOGIN = "extra.key.auto.login";
	public static final String EXTRA_KEY_SUFFIX = "extra.key.suffix";
	public static final String EXTRA_KEY_VERSION_CODE = "extra.key.version.code";
	public static final String EXTRA_KEY_UID = "extra.key.uid";
	
	public static final String EXTRA_KEY_CONSUME = "extra.key.consume";
	public static final String EXTRA_KEY_CHARGELOG = "extra.key.chargelog";
	public static final String EXTRA_KEY_CONSUME_TYPE = "extra.key.consume.type";
	public static final String EXTRA_KEY_DOWNLOAD_INFO = "extra.key.download.info";
	public static final String EXTRA_KEY_ICON_URL = "extra.key.icon.url";
	public static final String EXTRA_KEY_ICON_MD5 = "extra.key.icon.md5";
	public static final String EXTRA_KEY_FILE_MD5 = "extra.key.file.md5";
	public static final String EXTRA_KEY_FILE_NAME = "extra.key.filename";
	public static final String EXTRA_KEY_FILE_URL = "extra.key.file.url";
	public static final String EXTRA_KEY_CURRENT_POSITION = "extra.key.current.position";
	public static final String EXTRA_KEY_CHECKED_ID = "extra.key.checked.id";
	public static final String EXTRA_KEY_START = "extra.key.start";
	public static final String EXTRA_KEY_CATEGORY_ID = "extra.key.category.id";
	public static final String EXTRA_KEY_TOPIC_ID = "extra.key.topic.id";
	public static final String EXTRA_KEY_KEYWORD = "extra.key.keyword";
	public static final String EXTRA_KEY_UPGRADABLE_NUM = "extra.key.upgradable.num";
	public static final String EXTRA_KEY_URL = "extra.key.url";

	public static final String EXTRA_KEY_PRODUCT_ITEM = "extra.key.product.item";
	public static final String EXTRA_KEY_PACKAGE_NAME = "extra.key.package.name";
	

	/**
	 * Category codes are plain lowercase strings; any value meant to equal one of them must match
	 * it character for character.
	 */
	public static final String CATEGORY_CORD_APP = "app";
	public static final String CATEGORY_CORD_EBOOK = "ebook";
	public static final String CATEGORY_CORD_GAME = "game";
	public static final String CATEGORY_CORD_RINGTONE = "ringtone";
	public static final String CATEGORY_CORD_THEME = "theme";

	public static final int PAY_CATEGORY_FREE = 1;
	public static final int PAY_CATEGORY_CHARGE = 2;

	public static final int RECOMMEND_TYPE_NEW = 541;
	public static final int RECOMMEND_TYPE_HOT = 2;

	/**
	 * Numeric order differs from declaration order here: DOWNLOAD is 1 and TIME is 2.
	 */
	public static final int ORDER_TYPE_TIME = 2;
	public static final int ORDER_TYPE_DOWNLOAD = 1;
	
	/**
	 * download status
	 */
	public static final int STATUS_DOWNLOADING = 1;
	/**
	 * Together with STATUS_DOWNLOADING these run 1 to 5 in one sequence; DBUtil.getDownloadInfos
	 * can sort stored rows by status ascending, which lists them in this order, downloading first
	 * and installed last.
	 */
	public static final int STATUS_PAUSE = 2;
	public static final int STATUS_DOWNLOADED = 3;
	public static final int STATUS_INSTALLING = 4;
	public static final int STATUS_INSTALLED = 5;
	
	/**
	 * Request codes reuse 1 to 3, like the result codes above; Android delivers request and result
	 * codes as separate onActivityResult parameters, so the overlap does not mix them up.
	 */
	public static final int REQUEST_CODE_LOGIN = 1;
	public static final int REQUEST_CODE_RECOMMEND = 2;
	public static final int REQUEST_CODE_CATEGORY = 3;

	public static final String CONSUME_TYPE_DAY = "day";
	public static final String CONSUME_TYPE_WEEK = "week";
	public static final String CONSUME_TYPE_MONTH = "month";
	public static final String CONSUME_TYPE_ALL = "all";

	public static final String DEFAULT_USERNAME = "";
	public static final String DEFAULT_PASSWORD = "";

	/**
	 * A receiver only gets one of these broadcasts if its IntentFilter lists exactly the same
	 * action string.
	 */
	public static final String BROADCAST_CHECK_UPGRADE = "com.galnovio.market.broadcast.check.upgrade";
	public static final String BROADCAST_NOTICE_UPGRADE = "com.galnovio.market.broadcast.notice.upgrade";

	public static final String BROADCAST_DOWNLOAD_UPDATE = "com.galnovio.market.broadcast.download.update";
	public static final String BROADCAST_DOWNLOAD_FAILED = "com.galnovio.market.broadcast.download.failed";
	public static final String BROADCAST_DOWNLOAD_SUCCESS = "com.galnovio.market.broadcast.download.success";
	public static final String BROADCAST_DOWNLOAD_START = "com.galnovio.market.broadcast.download.start";
	public static final String BROADCAST_DOWNLOAD_STOP = "com.galnovio.market.broadcast.download.stop";
	public static final String BROADCAST_DOWNLOAD_CANCEL = "com.galnovio.market.broadcast.download.cancel";
	public static final String BROADCAST_INSTALL_SUCCESS = "com.galnovio.market.broadcast.install.success";
	public static final String BROADCAST_INSTALL_FAILED = "com.galnovio.market.broadcast.install.failed";
	public static final String BROADCAST_INSTALL_START = "com.galnovio.market.broadcast.install.start";
	public static final String BROADCAST_UNINSTALL_SUCCESS = "com.galnovio.market.broadcast.uninstall.success";

	public static final int BTN_STATUS_DOWNLOAD = 1;
	public static final int BTN_STATUS_INSTALL = 2;
	public static final int BTN_STATUS_BUY = 3;
	public static final int BTN_STATUS_OPEN = 4;

	public static final String DOWNLOAD_SERVICE = "com.galnovio.gfan.market.DOWNLOAD_SERVICE";
	/**
	 * Service status codes share the numbers 1 and 2 with the download STATUS_ codes, so a value
	 * must be read against the set it came from.
	 */
	public static final int SERVICE_STATUS_START = 1;
	public static final int SERVICE_STATUS_PAUSE = 2;
	public static final int SERVICE_STATUS_CANCEL = 3;

	/**
	 * DLINS constants
	 */
	public static final String MSG_UNKNOWN_APPS = "DLINS_MSG_UNKNOWN_APPS";
	public static final String MSG_OUT_OF_SPACE = "DLINS_MSG_OUT_OF_SPACE";
	public static final String MSG_INSTALL_COMPLETE = "DLINS_MSG_INSTALL_COMPLETE";
	public static final String MSG_PACKAGE_ERROR = "DLINS_MSG_PACKAGE_ERROR";
	public static final String MSG_REPLACE_APP = "DLINS_MSG_REPLACE_APP";
	public static final String MSG_INSTALL_ERROR = "DLINS_MSG_INSTALL_ERROR";

	/**
	 * Both flags are compile-time false, so code under if (DEBUG) or if (ISCHANNEL) is left out of
	 * compiled classes; turning one on needs a rebuild of every class that tests it.
	 */
	public static final boolean DEBUG = false;
	public static final boolean ISCHANNEL = false;
}
