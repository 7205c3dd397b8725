/*
 * Static helpers that read and write four MarketProvider tables (download, installed, buy and
 * card) through the Context's ContentResolver. Writes fill ContentValues either through the
 * model's onAddToDatabase or column by column; reads walk a Cursor into new model objects and
 * close it before returning. Download rows are selected by pid plus uid, or by package name;
 * installed rows by package name, pid or the upgradeable flag. The buy and card tables are
 * replaced as a whole: every row is deleted, then one row is inserted per list item, each as a
 * separate call. getInstalled and upgradeInstalled work as a pair with getUpgradableProducts by
 * flipping the upgradeable column from 0 to 1.
 */
package com.galnovio.gfan.market.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovio.gfan.market.download.LocalDownloadInfo;
import com.galnovio.gfan.market.model.BuyLog;
import com.galnovio.gfan.market.model.CardsVerification;
import com.galnovio.gfan.market.model.CardsVerifications;
import com.galnovio.gfan.market.model.InstallInfo;
import com.galnovio.gfan.market.model.ProductItem;
import com.galnovio.gfan.market.model.Products;
import com.galnovio.gfan.market.model.UpgradeInfo;
import com.galnovio.gfan.market.provider.MarketProvider;

import java.util.ArrayList;
import java.util.List;

public class DBUtil {
	/**
	 * The inserted columns come from LocalDownloadInfo.onAddToDatabase, the same method
	 * updateDownloadInfo uses, so both write one column set; nothing here checks for an existing
	 * row with the same pid and uid.
	 */
	public static void insertDownloadInfo(Context context,
			LocalDownloadInfo info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		cr.insert(MarketProvider.CONTENT_URI_DOWNLOAD, values);
	}

	/**
	 * Rewrites every column onAddToDatabase puts on the row matching info.pId and info.uId; if no
	 * row matches, nothing changes and no row is inserted.
	 */
	public static void updateDownloadInfo(Context context,
			LocalDownloadInfo info) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		info.onAddToDatabase(values);
		String selection = "pid=? and uid=?";
		String[] selectionArgs = {
				String.valueOf(info.pId), String.valueOf(info.uId)
		};
		cr.update(MarketProvider.CONTENT_URI_DOWNLOAD, values, selection,
				selectionArgs);
	}

	/**
	 * Matches on package_name alone, not uid, so every download row for that package, whatever
	 * user it belongs to, gets the new status.
	 */
	public static void updateStatus(Context context, int status,
			String packagename) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", status);
		String selection = "package_name=?";
		String[] selectionArgs = {
			packagename
		};
		cr.update(MarketProvider.CONTENT_URI_DOWNLOAD, values, selection,
				selectionArgs);
	}

	/**
	 * Removes only the row for this product and this user; rows of other users for the same pid
	 * stay.
	 */
	public static void deleteDownloadInfo(Context context, int pId, int uId) {
		ContentResolver cr = context.getContentResolver();
		String selection = "pid=? and uid=?";
		String[] selectionArgs = {
				String.valueOf(pId), String.valueOf(uId)
		};
		cr.delete(MarketProvider.CONTENT_URI_DOWNLOAD, selection, selectionArgs);
	}

	/**
	 * Issues one delete per element; an empty list makes no provider call.
	 */
	public static void deleteDownloadInfo(Context context,
			List<LocalDownloadInfo> list) {
		ContentResolver cr = context.getContentResolver();
		for (LocalDownloadInfo info : list) {
			String selection = "pid=? and uid=?";
			String[] selectionArgs = {
					String.valueOf(info.pId), String.valueOf(info.uId)
			};
			cr.delete(MarketProvider.CONTENT_URI_DOWNLOAD, selection,
					selectionArgs);
		}
	}

	/**
	 * Deletes by package name across all uids, unlike the pid and uid overload.
	 */
	public static void deleteDownloadInfo(Context context, String pkgName) {
		ContentResolver cr = context.getContentResolver();
		String selection = "package_name=?";
		String[] selectionArgs = {
			pkgName
		};
		cr.delete(MarketProvider.CONTENT_URI_DOWNLOAD, selection, selectionArgs);
	}

	/**
	 * Returns a new list that is empty when the query yields null or no rows; otherwise it holds
	 * one LocalDownloadInfo per row of this uid.
	 */
	public static List<LocalDownloadInfo> getDownloadInfos(Context context,
			boolean sortByStatus, int uId) {
		List<LocalDownloadInfo> list = new ArrayList<LocalDownloadInfo>();
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "uid=?";
		String[] selectionArgs = {
			String.valueOf(uId)
		};
		// When sortByStatus is false, no order is requested and the provider decides row order.
		String orderby = null;
		if (sortByStatus) {
			// Ascending status follows the Constants STATUS_ sequence, so for example a row with
			// status 1 (downloading) comes before one with 5 (installed).
			orderby = "status asc";
		}
		c = cr.query(MarketProvider.CONTENT_URI_DOWNLOAD, null, selection,
				selectionArgs, orderby);
		if (c != null) {
			// The do-while body reads a row before testing for the next, so a first row must be
			// confirmed present before entering it.
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					LocalDownloadInfo localDownloadInfo = new LocalDownloadInfo();
					localDownloadInfo.pId = c.getInt(c.getColumnIndex("pid"));
					localDownloadInfo.uId = c.getInt(c.getColumnIndex("uid"));
					localDownloadInfo.sFileName = c.getString(c
							.getColumnIndex("file_name"));
					localDownloadInfo.sFilePath = c.getString(c
							.getColumnIndex("path"));
					localDownloadInfo.sSiteURL = c.getString(c
							.getColumnIndex("url"));
					localDownloadInfo.fileSize = c.getLong(c
							.getColumnIndex("size"));
					localDownloadInfo.currentSize = c.getLong(c
							.getColumnIndex("current_size"));
					localDownloadInfo.status = c.getInt(c
							.getColumnIndex("status"));
					localDownloadInfo.name = c.getString(c
							.getColumnIndex("name"));
					localDownloadInfo.shortDes = c.getString(c
							.getColumnIndex("short_des"));
					localDownloadInfo.iconUrl = c.getString(c
							.getColumnIndex("icon_url"));
					localDownloadInfo.iconMd5 = c.getString(c
							.getColumnIndex("icon_md5"));
					// The stored column local_version_code fills versionCode.
					localDownloadInfo.versionCode = c.getInt(c
							.getColumnIndex("local_version_code"));
					localDownloadInfo.pkgName = c.getString(c
							.getColumnIndex("package_name"));
					localDownloadInfo.suffix = c.getString(c
							.getColumnIndex("suffix"));
					// Each row read back from the table gets isNew set to false.
					localDownloadInfo.isNew = false;
					list.add(localDownloadInfo);
				} while (c.moveToNext());
			}

			c.close();
		}

		return list;
	}

	/**
	 * Returns null when no row matches; if several match, each pass replaces info, so the last row
	 * read is returned (two matching rows: the second wins).
	 */
	public static LocalDownloadInfo getDownloadInfo(Context context, int pId,
			int uId) {
		LocalDownloadInfo info = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "pid=? and uid=?";
		String[] selectionArgs = {
				String.valueOf(pId), String.valueOf(uId)
		};
		c = cr.query(MarketProvider.CONTENT_URI_DOWNLOAD, null, selection,
				selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					info = new LocalDownloadInfo();
					info.pId = c.getInt(c.getColumnIndex("pid"));
					info.uId = c.getInt(c.getColumnIndex("uid"));
					info.sFileName = c.getString(c.getColumnIndex("file_name"));
					info.sFilePath = c.getString(c.getColumnIndex("path"));
					info.sSiteURL = c.getString(c.getColumnIndex("url"));
					info.fileSize = c.getLong(c.getColumnIndex("size"));
					info.currentSize = c.getLong(c
							.getColumnIndex("current_size"));
					info.status = c.getInt(c.getColumnIndex("status"));
					info.name = c.getString(c.getColumnIndex("name"));
					info.shortDes = c.getString(c.getColumnIndex("short_des"));
					info.iconUrl = c.getString(c.getColumnIndex("icon_url"));
					info.iconMd5 = c.getString(c.getColumnIndex("icon_md5"));
					info.versionCode = c.getInt(c
							.getColumnIndex("local_version_code"));
					info.pkgName = c.getString(c.getColumnIndex("package_name"));
					info.suffix = c.getString(c.getColumnIndex("suffix"));
					info.isNew = false;
				} while (c.moveToNext());
			}

			c.close();
		}
		return info;
	}

	/**
	 * Same mapping and last-row-wins rule as the pid overload, but keyed by package name and uid;
	 * null when nothing matches.
	 */
	public static LocalDownloadInfo getDownloadInfo(Context context,
			String pkgName, int uId) {
		LocalDownloadInfo info = null;
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "package_name=? and uid=?";
		String[] selectionArgs = {
				pkgName, String.valueOf(uId)
		};
		c = cr.query(MarketProvider.CONTENT_URI_DOWNLOAD, null, selection,
				selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					info = new LocalDownloadInfo();
					info.pId = c.getInt(c.getColumnIndex("pid"));
					info.uId = c.getInt(c.getColumnIndex("uid"));
					info.sFileName = c.getString(c.getColumnIndex("file_name"));
					info.sFilePath = c.getString(c.getColumnIndex("path"));
					info.sSiteURL = c.getString(c.getColumnIndex("url"));
					info.fileSize = c.getLong(c.getColumnIndex("size"));
					info.currentSize = c.getLong(c
							.getColumnIndex("current_size"));
					info.status = c.getInt(c.getColumnIndex("status"));
					info.name = c.getString(c.getColumnIndex("name"));
					info.shortDes = c.getString(c.getColumnIndex("short_des"));
					info.iconUrl = c.getString(c.getColumnIndex("icon_url"));
					info.iconMd5 = c.getString(c.getColumnIndex("icon_md5"));
					info.versionCode = c.getInt(c
							.getColumnIndex("local_version_code"));
					info.pkgName = c.getString(c.getColumnIndex("package_name"));
					info.suffix = c.getString(c.getColumnIndex("suffix"));
					info.isNew = false;
				} while (c.moveToNext());
			}

			c.close();
		}
		return info;
	}

	/**
	 * Works in two passes: first it gathers the pid of every installed row whose upgradeable
	 * column equals "1", then runs one download-table query per pid to fill name and short
	 * description, so N upgradable products cost 1 + N queries.
	 */
	public static Products getUpgradableProducts(Context context) {
		Products products = new Products();
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "upgradeable=?";
		String[] selectionArgs = {
			String.valueOf(1)
		};
		c = cr.query(MarketProvider.CONTENT_URI_INSTALLED, null, selection,
				selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					ProductItem item = new ProductItem();
					item.pId = c.getInt(c.getColumnIndex("pid"));
					products.productList.add(item);
				} while (c.moveToNext());
			}

			c.close();
		}

		// The second pass matches on pid alone, so a download row of any uid can supply the text;
		// when several match, the last one read wins, and a pid with no download row keeps the
		// ProductItem as constructed.
		selection = "pid=?";
		String[] pidArgs;
		for (ProductItem p : products.productList) {
			pidArgs = new String[] {
				String.valueOf(p.pId)
			};
			c = cr.query(MarketProvider.CONTENT_URI_DOWNLOAD, null, selection,
					pidArgs, null);
			if (c != null) {
				if (c.getCount() > 0 && c.moveToFirst()) {
					do {
						p.name = c.getString(c.getColumnIndex("name"));
						p.shortDescription = c.getString(c.getColumnIndex("short_des"));
					} while (c.moveToNext());
				}

				c.close();
			}
		}
		return products;
	}

	/**
	 * A null selection deletes every row of the buy table before the inserts, so an empty list
	 * leaves the table empty.
	 */
	public static void updateBuyedList(Context context, List<BuyLog> buyLogList) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(MarketProvider.CONTENT_URI_BUY,
				null, null);

		for (BuyLog buyLog : buyLogList) {
			ContentValues values = new ContentValues();
			buyLog.onAddToDatabase(values);
			cr.insert(MarketProvider.CONTENT_URI_BUY, values);
		}
	}

	/**
	 * Only pid and package_name are read back into each BuyLog; other columns of the buy table are
	 * ignored.
	 */
	public static List<BuyLog> getUpdateBuyedList(Context context) {
		List<BuyLog> buyLogList = new ArrayList<BuyLog>();
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		c = cr.query(MarketProvider.CONTENT_URI_BUY, null, null, null, null);
		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					BuyLog buyLog = new BuyLog();
					buyLog.pId = c.getInt(c.getColumnIndex("pid"));
					buyLog.packageName = c.getString(c.getColumnIndex("package_name"));
					buyLogList.add(buyLog);
				} while (c.moveToNext());
			}

			c.close();
		}
		return buyLogList;
	}

	/**
	 * Inserts a new installed row without checking for an existing one with the same package.
	 */
	public static void install(Context context, InstallInfo installInfo) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		installInfo.onAddToDatabase(values);
		cr.insert(MarketProvider.CONTENT_URI_INSTALLED, values);
	}

	/**
	 * Rewrites every column onAddToDatabase puts on the installed row with this package name; no
	 * row is inserted when none matches.
	 */
	public static void upgrade(Context context, InstallInfo installInfo) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		String selection = "package_name=?";
		String[] selectionArgs = {
			installInfo.packageName
		};
		installInfo.onAddToDatabase(values);
		cr.update(MarketProvider.CONTENT_URI_INSTALLED, values, selection,
				selectionArgs);
	}

	/**
	 * Changes only local_version_code; the upgradeable and remote_version_code columns keep their
	 * values.
	 */
	public static void upgrade(Context context, String pkgName, int localVersion) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("local_version_code", localVersion);
		String selection = "package_name=?";
		String[] selectionArgs = {
			pkgName
		};
		cr.update(MarketProvider.CONTENT_URI_INSTALLED, values, selection,
				selectionArgs);
	}

	/**
	 * Deletes the installed row(s) with this package name.
	 */
	public static void uninstall(Context context, String pkgName) {
		ContentResolver cr = context.getContentResolver();
		String selection = "package_name=?";
		String[] selectionArgs = {
			pkgName
		};
		cr.delete(MarketProvider.CONTENT_URI_INSTALLED, selection, selectionArgs);
	}

	/**
	 * No selection is given, so every card row is returned, in the order the provider yields.
	 */
	public static CardsVerifications getAllCardsVerification(Context context) {
		CardsVerifications cardsVerifications = new CardsVerifications();
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = null;
		String[] selectionArgs = null;
		c = cr.query(MarketProvider.CONTENT_URI_CARD, null,
				selection, selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0) {
				// getCount() above 0 guarantees a first row, so the return of moveToFirst is not
				// needed before the do-while reads it.
				c.moveToFirst();
				do {
					CardsVerification cardsVerification = new CardsVerification();
					cardsVerification.name = c.getString(c.getColumnIndex("card_name"));
					cardsVerification.pay_type = c.getString(c.getColumnIndex("pay_type"));
					cardsVerification.accountNum = c.getInt(c.getColumnIndex("accountNum"));
					cardsVerification.passwordNum = c.getInt(c.getColumnIndex("passwordNum"));
					cardsVerification.credit = c.getString(c.getColumnIndex("credit"));
					cardsVerifications.cards.add(cardsVerification);
				} while (c.moveToNext());
			}
			c.close();
		}

		return cardsVerifications;
	}

	/**
	 * Same replace pattern as updateBuyedList: all card rows are deleted, then one row is inserted
	 * per list item.
	 */
	public static void updataCardsVerification(Context context,
			List<CardsVerification> list) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(MarketProvider.CONTENT_URI_CARD,
				null, null);

		for (CardsVerification cardsVerification : list) {
			ContentValues values = new ContentValues();
			cardsVerification.onAddToDatabase(values);
			cr.insert(MarketProvider.CONTENT_URI_CARD, values);
		}
	}

	/**
	 * Returns the empty string when no row has this pay_type; with several matches, the card_name
	 * of the last row read is kept.
	 */
	public static String getCardName(Context context, String pay_type) {
		String name = "";
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "pay_type=?";
		String[] selectionArgs = {
			pay_type
		};
		c = cr.query(MarketProvider.CONTENT_URI_CARD, null, selection,
				selectionArgs, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					name = c.getString(c.getColumnIndex("card_name"));
				} while (c.moveToNext());
			}
			c.close();
		}

		return name;
	}

	/**
	 * Selects only rows whose upgradeable column is 0, so products already flagged by
	 * upgradeInstalled drop out of this list; version here is filled from local_version_code.
	 */
	public static List<UpgradeInfo> getInstalled(Context context) {
		List<UpgradeInfo> list = new ArrayList<UpgradeInfo>();
		ContentResolver cr = context.getContentResolver();
		Cursor c;
		String selection = "upgradeable=?";
		String[] selectionArgs = {
			String.valueOf(0)
		};
		c = cr.query(MarketProvider.CONTENT_URI_INSTALLED,
				null, selection, selectionArgs, null);

		if (c != null) {
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					UpgradeInfo upgradeInfo = new UpgradeInfo();
					upgradeInfo.pId = c.getInt(c.getColumnIndex("pid"));
					upgradeInfo.version = c.getInt(c.getColumnIndex("local_version_code"));
					list.add(upgradeInfo);
				} while (c.moveToNext());
			}

			c.close();
		}

		return list;
	}

	/**
	 * Here UpgradeInfo.version is stored as the remote version: for pid 7 with version 12, the
	 * installed row with pid 7 gets remote_version_code 12 and upgradeable 1, which moves it from
	 * getInstalled's result into getUpgradableProducts' first pass.
	 */
	public static void upgradeInstalled(Context context,
			List<UpgradeInfo> upgradeList) {
		ContentResolver cr = context.getContentResolver();

		// Runs one update per element; a pid with no installed row changes nothing.
		for (UpgradeInfo upgradeInfo : upgradeList) {
			ContentValues values = new ContentValues();
			values.put("remote_version_code", upgradeInfo.version);
			values.put("upgradeable", 1);
			String selection = "pid=?";
			String[] selectionArgs = {
				String.valueOf(upgradeInfo.pId)
			};
			cr.update(MarketProvider.CONTENT_URI_INSTALLED, values, selection,
					selectionArgs);
		}
	}
}
