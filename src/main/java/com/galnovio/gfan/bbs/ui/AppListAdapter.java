/*
 * Binds a list of hash maps to row views much like a simple adapter: the value under key mFrom[i]
 * of each row fills the view with id mTo[i]. Child views are looked up once per inflated row and
 * cached in a weak map keyed by the row view, so recycled rows skip the lookup. With grouping on,
 * rows whose "sub_only" entry is true use a separator layout and a second view type, and are
 * disabled. Drawing the row four from the end can ask an optional listener to load more, and title
 * and count fields get BBCode links and highlighting.
 */
package com.galnovio.gfan.bbs.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.common.TextUtil;
import com.galnovio.gfan.bbs.common.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class AppListAdapter extends BaseAdapter {
	
	/*
	 * 分组数据
	 */
	private ArrayList<HashMap<String, Object>> mDataSource;
    private Context mContext;
    private int mResource; //想显示的布局
    private String[] mFrom; //列表的字段
    private int[] mTo;
    private LayoutInflater mInflater;
    //分组标记
    private boolean mHasGroup = false; //是否分组
    /**
     * Weak keys drop an entry once its row view is otherwise unreferenced; values are indexed like
     * mTo, with null for ids the layout lacks.
     */
    private final WeakHashMap<View, View[]> mHolders = new WeakHashMap<View, View[]>();
    //帖子数高亮样式
	private TextAppearanceSpan mHighlightSpan;
	//懒加载
	private boolean mIsLazyload = false;
	private LazyloadListener mLazyloadListener;
	
	public AppListAdapter(Context context,
            ArrayList<HashMap<String, Object>> dataSource, int resource, String[] from,
            int[] to, boolean hasGroup) {
        // A null source becomes an empty list; otherwise the caller's list itself is kept, so
        // clearData and addData change it too.
        if (dataSource == null) {
        	mDataSource = new ArrayList<HashMap<String, Object>>(0);
        } else {
        	mDataSource = dataSource;
        }
        mContext = context;
        mResource = resource;
        mFrom = from;
        mTo = to;
        mHasGroup = hasGroup;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	@Override
	public int getCount() {
		return mDataSource == null ? 0 : mDataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataSource != null ? mDataSource.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEmpty() {
		if (mDataSource == null || mDataSource.size() == 0) {
			return true;
		} else {
			return super.isEmpty();
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	public void clearData() {
		if (mDataSource != null) {
			mDataSource.clear();
			notifyDataSetChanged();
		}
	}

	public void cancelLoadingTask()
	{
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 marks separator rows and 0 content rows; both stay below getViewTypeCount, so a
		// convertView always has the matching layout.
		return mHasGroup ? (isGroup(position) ? 1 : 0) : 0;
	}

	/*
	 * 分两组分别是topicitem topicitem和 title
	 */
	@Override
	public int getViewTypeCount() {
		return mHasGroup ? 2 : 1;
	}
	
	public void addData(ArrayList<HashMap<String, Object>> data) {
		if (data != null && data.size() > 0) {
			mDataSource.addAll(getCount(), data);
			notifyDataSetChanged();
		}
	}
	
	public void setLazyloadListener(LazyloadListener listener) {
		// A null listener is ignored, and once one is set lazy loading stays on.
		if (listener != null) {
			mLazyloadListener = listener;
			mIsLazyload = true;
		}
	}

	@Override
	public boolean isEnabled(int position) {
		//如果不分组全部返回true，否则：
		//如果是标题返回false否则返回true
		return !mHasGroup ? true : !isGroup(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fires only when exactly position count minus 4 is drawn: with 20 rows that is position
		// 16, and with fewer than 4 rows it never fires. lazyload runs only if isLoaded returns
		// true, checked under the adapter's lock.
		if (mIsLazyload && !mLazyloadListener.isEnd() && position == getCount() - 4) {
			synchronized (this) {
				if (mLazyloadListener.isLoaded()) {
					mLazyloadListener.lazyload();
				}
			}
		}

		assert position < getCount();

		View view;
		if (convertView == null) {
			view = newView(position, parent);
		}else {
			view = convertView;
		}
		bindView(position, view);
		
		return view;
	}
	
	private View newView(int position, ViewGroup parent) {
        View view;
        // Separator rows still get holders for every id in mTo; ids missing from that layout give
        // null entries that bindView skips.
        if (mHasGroup && isGroup(position)) {
            view = mInflater.inflate(R.layout.bbs_list_separator, parent, false);
        } else {
            view = mInflater.inflate(mResource, parent, false);
        }
        final int[] to = mTo;
        final int count = to.length;
        final View[] holder = new View[count];
        for (int i = 0; i < count; i++) {
            holder[i] = view.findViewById(to[i]);
        } 
        mHolders.put(view, holder);
        return view;

    }
	
	@SuppressWarnings("unchecked")
	private void bindView(int position, final View view) {
        Map dataSet = mDataSource.get(position);
        if (dataSet == null) {
            return;
        }

        // Holders exist only for views made by newView, so getView must only pass views it got
        // from there.
        final View[] holder = mHolders.get(view);
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                String text;
                // byte[] values are decoded as UTF-8, other values use toString, and null becomes
                // "".
                if (data instanceof byte[]) {
                	text = data == null ? "" : TextUtil.decodeString((byte[]) data);
                } else {    
                	text = data == null ? "" : data.toString();
                }
                
                // Checkable is tested before TextView, so a view that is both, such as a CheckBox,
                // takes a Boolean and ignores the text.
                if (v instanceof Checkable) {
                    if (data instanceof Boolean) {
                        ((Checkable)v).setChecked((Boolean)data);
                    } else {
                        throw new IllegalStateException(v.getClass().getName() +
                                " should be bound to a Boolean, not a " + data.getClass());
                    }
                    
                } else if (v instanceof TextView) {
                    final TextView tv = (TextView)v;
                    setViewText(tv, text, view);
                    
                } else if (v instanceof ImageView) {
                    if (data instanceof Integer) {
                        setViewImage((ImageView)v, (Integer)data);
                    }
                    else if (data instanceof Drawable){
                    	setViewImage((ImageView)v, (Drawable)data);
                    }
                    else if (data instanceof String) {
                    	String link = (String) data;
                    	if (TextUtils.isEmpty(link)){
                    		setViewImage((ImageView)v, R.drawable.bbs_forum_icon);
                    	} else {
                    		BitmapDrawable defaultBmp = (BitmapDrawable) mContext.getResources().getDrawable(R.drawable.bbs_forum_icon);
                    		Utility.download(link, (ImageView)v, defaultBmp, false, null, mContext);
                    	}
                    	
                    }
                    
                } else {
                    throw new IllegalStateException(v.getClass().getName() +
                    " is not a " +
                     " view that can be bounds by this SimpleAdapter");
                }
            }
        }
		
	}
	

    private boolean isGroup(int position) {
        if (mDataSource == null) {
            return false;
        } else {
            Map<String, Object> data = mDataSource.get(position);
            if (data != null) {
                Object obj = data.get("sub_only");
                if (obj == null) {
                    return false;
                }
                // "true" in any letter case marks a group row; other strings, and values of other
                // types, mark a normal row.
                if (obj instanceof String) {
                    return Boolean.parseBoolean((String) obj);
                } else if (obj instanceof Boolean) {
                    return (Boolean)obj;
                }
            }
        }
        
        return false;
    }

    public void setViewImage(ImageView v, Drawable value) {
        v.setImageDrawable(value);
    }

    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }

    /**
	 * 设置TextView显示内容
	 * @param v
	 *		要显示内容的TextView
	 * @param text
	 * 		要显示的内容
	 * @param rootView
	 * 		列表项的根视图
	 */
    public void setViewText(TextView v, String text, View rootView) {
        // One span instance is built once and reused for every row. It covers index 4 up to just
        // before the last character of the formatted thread_num text: for a 10-character result
        // that is indices 4 through 8.
        if (R.id.number == v.getId()) {
        	if (mHighlightSpan == null) {
        		mHighlightSpan = new TextAppearanceSpan(mContext, R.style.list_item_number_font);
        	}
        	CharSequence shown = mContext.getString(R.string.thread_num, text);
        	SpannableStringBuilder style = new SpannableStringBuilder(shown);
        	int start = 4;
        	int end = shown.length() - 1;
        	style.setSpan(mHighlightSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        	v.setText(style);
        } else if (R.id.post_title == v.getId()) {
            // The row's tag holds the URL-to-label map for the title's links, so code holding the
            // row view can read it with getTag.
            LinkedHashMap<String, String> outUrls = new LinkedHashMap<String, String>();
            SpannableStringBuilder spanString = TextUtil.parseBBCodeContent(text, outUrls);
            //设置链接颜色
            v.setLinkTextColor(Color.BLUE);
            //将存放url，与title的LinkedHashMap 放入view中
            rootView.setTag(outUrls);
        	v.setText(spanString);
        } else {
        	v.setText(text);
        }
    }
    
    /**
     * 懒加载监听接口
     */
    public static interface LazyloadListener {
    	/**
    	 * isEnd returning true stops all further triggers, and isLoaded must return true for
    	 * lazyload to be called.
    	 */
    	public boolean isEnd();
    	public boolean isLoaded();
    	public void lazyload();
    }

}
