/*
 * Binds a list of per-row HashMaps to five row layouts for a topic's content list. Each row map's
 * DATA_TYPE entry picks the layout. newView inflates that layout and caches, for each row view,
 * the child views whose ids appear in mTo. bindView then copies the value stored under the
 * matching mFrom key into each cached child. On recycled rows, getView first sets icon, label and
 * progress visibility from the row's DOWNLOAD_STATUS, and addData appends rows to the same list
 * the constructor received.
 */
package com.galnovio.gfan.bbs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.SessionManager;
import com.galnovio.gfan.bbs.common.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class TopicAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, Object>> mDataSource;
	/**
	 * Resource ids of child views; index i pairs with key mFrom[i], so mFrom must be at least as
	 * long as this array.
	 */
	private int[] mTo;
	private LayoutInflater mInflater;
	private String[] mFrom;
	/**
	 * Maps each row view inflated by newView to its child views in mTo order. The weak keys let
	 * entries vanish once a row view is no longer referenced, and bindView relies on every view it
	 * gets having been made by newView so that an entry exists.
	 */
	private final WeakHashMap<View, View[]> mViewHolders = new WeakHashMap<View, View[]>();
	private Context mContext;

	public TopicAdapter(Context context,
			ArrayList<HashMap<String, Object>> data, String[] from, int[] to) {
		mContext = context;
		// A null list is replaced by an empty one so later size and get calls work; a non-null
		// list is kept by reference, not copied, so caller and adapter share it.
		if (data == null) {
			mDataSource = new ArrayList<HashMap<String, Object>>(0);
		} else {
			mDataSource = data;
		}
		mFrom = from;
		mTo = to;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return mDataSource != null ? mDataSource.size() : 0;
	}

	public Object getItem(int position) {
		return mDataSource != null ? mDataSource.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	public void addData(ArrayList<HashMap<String, Object>> newData) {
		if (newData != null && newData.size() > 0) {
			// Inserting at index getCount(), the current size, appends after the last row, and the
			// notify call makes the list rebuild its visible rows. Null or empty input does
			// nothing and sends no notification.
			mDataSource.addAll(getCount(), newData);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires every value from getItemViewType to lie between 0 and this count minus
		// one; five matches the five layouts newView can inflate.
		return 5;
	}

	@Override
	public int getItemViewType(int position) {
		// Each row map must hold an Integer under DATA_TYPE, since the value is cast and unboxed
		// here.
		return mDataSource == null ? -1 : (Integer) mDataSource.get(position)
				.get(Constants.DATA_TYPE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		int type_id = getItemViewType(position);
		// Fresh views keep their layout's default visibility; only recycled views are reset from
		// the download status below, because they may still show another row's state.
		if (convertView == null) {
			v = newView(type_id, parent);
		} else {
			v = convertView;
			if (type_id == Constants.TYPE_IMAGE) {
				ImageView imageIcon = (ImageView) v
						.findViewById(R.id.pic_icon);
				TextView textIcon = (TextView) v.findViewById(R.id.click_info);
				ImageView imgPic = (ImageView) v.findViewById(R.id.picture_show);
				HashMap item = mDataSource.get(position);
				Object download_status = item.get(Constants.DOWNLOAD_STATUS);
				if (download_status != null) {
					int status = (Integer) download_status;
					if (status == Constants.READY) {
						imageIcon.setImageResource(R.drawable.bbs_picture);
						imageIcon.setVisibility(View.VISIBLE);
						textIcon.setText(R.string.post_pic_show);
						textIcon.setVisibility(View.VISIBLE);
						imgPic.setVisibility(View.GONE);
					} else if (status == Constants.RETRY) {
						imageIcon.setImageResource(R.drawable.bbs_warning);
						imageIcon.setVisibility(View.VISIBLE);
						textIcon.setText(R.string.post_apk_download_error);
						textIcon.setVisibility(View.VISIBLE);
						imgPic.setVisibility(View.GONE);
					} else if (status == Constants.DOWNLOADING) {
						imageIcon.setVisibility(View.GONE);
						textIcon.setVisibility(View.GONE);
						imgPic.setVisibility(View.VISIBLE);
					} else if (status == Constants.DOWNLOADED) {
						imageIcon.setVisibility(View.GONE);
						textIcon.setVisibility(View.GONE);
						imgPic.setVisibility(View.VISIBLE);	
					}
				} else {
					// An image row with no status is marked READY in its own map, so later calls
					// for that row take the READY branch.
					item.put(Constants.DOWNLOAD_STATUS, Constants.READY);
					imageIcon.setVisibility(View.VISIBLE);
					textIcon.setVisibility(View.VISIBLE);
					imgPic.setVisibility(View.GONE);
				}
			} else if (type_id == Constants.TYPE_APK || type_id == Constants.TYPE_ATTACHMENT) { 	
				HashMap item = mDataSource.get(position);
				Object download_status = item
						.get(Constants.DOWNLOAD_STATUS);
				// Rows without a status leave the recycled view's visibility as it was.
				if(download_status != null){
					int status = (Integer) download_status;
					ImageView imageIcon = (ImageView) v
							.findViewById(R.id.pic_icon);
					TextView textIcon = (TextView) v
							.findViewById(R.id.click_info);
					// In the APK and attachment layouts the picture_show id names a ProgressBar,
					// whereas the image layout uses the same id for an ImageView.
					ProgressBar progressBar = (ProgressBar) v
							.findViewById(R.id.picture_show);
					TextView downLoadProgress = (TextView) v
							.findViewById(R.id.download_percent);
					TextView downLoadCancel = (TextView) v
							.findViewById(R.id.download_cancel);
					TextView fileNameText = (TextView) v
							.findViewById(R.id.file_name);
					if (status == Constants.READY) {
						imageIcon.setVisibility(View.VISIBLE);
						textIcon.setVisibility(View.VISIBLE);
						fileNameText.setVisibility(View.VISIBLE);
						textIcon.setText(R.string.post_apk_download);
						progressBar.setVisibility(View.GONE);
						downLoadProgress.setVisibility(View.GONE);
						downLoadCancel.setVisibility(View.GONE);
					} else if (status == Constants.DOWNLOADING) {
						imageIcon.setVisibility(View.GONE);
						textIcon.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						downLoadProgress.setVisibility(View.VISIBLE);
						downLoadCancel.setVisibility(View.VISIBLE);
						fileNameText.setVisibility(View.GONE);
					} else if (status == Constants.DOWNLOADED) {
						imageIcon.setVisibility(View.VISIBLE);
						textIcon.setText(R.string.post_apk_download_over);
						textIcon.setVisibility(View.VISIBLE);
						fileNameText.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						downLoadProgress.setVisibility(View.GONE);
						downLoadCancel.setVisibility(View.GONE);
					}
				}				
			}
		}
		// Binding runs for both new and recycled views, after visibility has been set.
		bindView(position, v);
		return v;
	}

	private View newView(int type, ViewGroup parent) {
		View view = null;

		switch (type) {
		case Constants.TYPE_CONTENT:
			view = mInflater.inflate(R.layout.bbs_topic_content, parent, false);
			break;
		case Constants.TYPE_IMAGE:
			view = mInflater.inflate(R.layout.bbs_topic_content_image, parent,
					false);
			break;
		case Constants.TYPE_URL:
			view = mInflater.inflate(R.layout.bbs_topic_content_url, parent,
					false);
			break;
		case Constants.TYPE_ATTACHMENT:
			view = mInflater.inflate(R.layout.bbs_topic_content_attachment,
					parent, false);
			break;
		case Constants.TYPE_APK:
			view = mInflater.inflate(R.layout.bbs_topic_content_apk, parent,
					false);
			break;
		}
		// holder[i] gets the child with id to[i], or stays null when this layout lacks that id, so
		// one mTo array serves all five layouts.
		int[] to = mTo;
		int count = to.length;
		View[] holder = new View[count];
		View v;

		// loop through and find the view of the specific layout.
		for (int i = 0; i < count; i++) {
			v = view.findViewById(to[i]);
			if (v != null) // keep it only if the layout has this id.
				holder[i] = v;
		}
		mViewHolders.put(view, holder);
		return view;
	}

	private void bindView(int position, View view) {
		Map dataSet = mDataSource.get(position);
		if (dataSet == null) {
			return;
		}

		// The holder is looked up by the exact view object that newView returned and stored.
		final View[] holder = mViewHolders.get(view);
		final String[] from = mFrom;
		final int[] to = mTo;
		int count = to.length;

		for (int i = 0; i < count; i++) {
			final View v = holder[i]; // null if the layout has no such view
			if (v != null) {
				final String key = from[i]; // the key in data set.
				final Object data = dataSet.get(key);
				String text = null;
				if (data instanceof byte[]) {
					if (data == null) {
						text = "";
					} else {
						text = TextUtil.decodeString((byte[]) data);
					}
				} else {
					if (data == null) {
						text = "";
					} else {
						text = data.toString();
					}
				}
				// A Checkable child accepts only a Boolean value; anything else throws
				// IllegalStateException naming the view class.
				if (v instanceof Checkable) {
					if (data instanceof Boolean) {
						((Checkable) v).setChecked((Boolean) data);
					} else {
						throw new IllegalStateException(
								v.getClass().getName()
										+ " should be bound to a Boolean, not a "
										+ data.getClass());
					}
				} else if (v instanceof TextView) {
					// Integer values go through the String overload, so a reply count of 12 shows
					// as the text "12" rather than being read as a string resource id.
					if (data instanceof Integer) {
						setViewText((TextView) v, text);
					} else if (data instanceof String) {
						setViewText((TextView) v, text);
					}
				} else if (v instanceof ImageView) {
					if (data instanceof Integer) {
						setViewImage((ImageView) v, (Integer) data);
					} else if (data instanceof Drawable) {
						setViewImage((ImageView) v, (Drawable) data);
					} else if (data instanceof String) {
						// An empty url falls back to the forum icon; a non-empty url sets a bitmap
						// only when SessionManager reports it as cached, and otherwise the image
						// is left unchanged here.
						String url = (String) data;
						if (TextUtils.isEmpty(url)) {
							setViewImage((ImageView) v, R.drawable.bbs_forum_icon);
						} else {
							if (SessionManager.getInstance().existsDrawable(url)) {
								Bitmap bmp = SessionManager
										.getInstance()
										.getImageFromCache(url, mContext);
								((ImageView) v).setImageBitmap(bmp);
							}

						}
					}
				}

			}

		}

	}

	/**
	 * Public overloads that bindView routes its values through.
	 */
	public void setViewImage(ImageView v, Drawable drawable) {
		v.setImageDrawable(drawable);
	}

	public void setViewImage(ImageView v, int value) {
		v.setImageResource(value);
	}

	public void setViewText(TextView v, String text) {
		v.setText(text);
	}

	/**
	 * The int here is a string resource id, not a number to print.
	 */
	public void setViewText(TextView v, int value) {
		v.setText(value);
	}

}
