/*
 * Shows one forum's topics as a paged list, with header rows for the forum's details, its
 * sub-forums and a post entry, plus a panel for writing a new topic. The first fetch starts
 * through mHandler's LOADING message. Each AppAsyncTask result goes through
 * handleResultInBackground, which turns raw maps into list rows, then through displayResult, which
 * builds the list on the first page and appends rows on later pages. The fetch, the adapter's
 * lazyload callbacks and the handler all share mStartIndex, mIsLoaded and mIsLazyload. The
 * handler's REFRESH, END and TIMEOUT messages then settle the loading views, while posting runs on
 * a separate task with its own result handler.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.AppAsyncTask;
import com.galnovio.gfan.bbs.common.LoadingDrawable;
import com.galnovio.gfan.bbs.common.SessionManager;
import com.galnovio.gfan.bbs.common.TextUtil;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.vo.Forum;
import com.galnovio.gfan.bbs.vo.Topic;
import com.galnovio.gfan.bbs.xmlrpc.XmlrpcUtil;
import com.galnovio.gfan.common.LoginActivity;
import com.galnovio.gfan.common.PrefUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlrpc.android.XMLRPCFault;

public class ForumDetailActivity extends Activity implements AppAsyncTask.XmlrpcResultHandler,
		AppListAdapter.LazyloadListener, AdapterView.OnItemClickListener {

	/**
	 * startAsyncTask asks for start through start + ITEM_PER_PAGE and displayResult advances by
	 * ITEM_PER_PAGE + 1, so each page covers 20 topics: 0 to 19, 20 to 39, and so on.
	 */
	private static final int ITEM_PER_PAGE = 19;

	private static final String TAG = "ForumDetailActivity";
	private final SessionManager mCacheManager = SessionManager.getInstance();

	private Forum mForum;
	/**
	 * Index of the first topic the next fetch asks for; only displayResult advances it.
	 */
	private int mStartIndex = 0;

	/**
	 * Holds the latest fetch task; startAsyncTask replaces it each time, so onDestroy cancels only
	 * the most recent one.
	 */
	private AppAsyncTask mCurrentTask;

	private FrameLayout mLoading;
	private FrameLayout mFooterLoading;

	private ProgressBar mProgress;
	private ProgressBar mFooterProgress;

	private TextView mNoData;

	/**
	 * False until the first lazyload, and never set back; it switches both result callbacks from
	 * building the list to appending to it.
	 */
	private boolean mIsLazyload = false;
	/**
	 * False only while a lazy page is in flight; isEnd and isLoaded both read it.
	 */
	private boolean mIsLoaded = true;
	/**
	 * Cleared by LOADING and set again by REFRESH or TIMEOUT; the refresh button only restarts the
	 * screen while it is true.
	 */
	private boolean mIsLoadOver = true;

	/**
	 * Taken from each response; createTitleView shows it and isEnd compares mStartIndex against
	 * it.
	 */
	private int mTotalTopicsNum;

	private ListView mTopicList;

	private RelativeLayout mPostPanel;
	/**
	 * Changed only by togglePostPanel; it drives the navigation title and the back key.
	 */
	private boolean mIsPanelOpen;

	/**
	 * Raw prefix maps from the first response; initSpinnerAdapter splits them into the parallel
	 * name and id arrays, so a spinner position indexes mPrefixIds.
	 */
	private Object[] mPrefixes;
	private String[] mPrefixNames;
	private String[] mPrefixIds;
	private ArrayAdapter<String> mSpinnerAdapter;

	/**
	 * Message codes for mHandler; it also handles AUTHORIZE_SUCCESS and AUTHORIZE_FAILURE from
	 * Constants.
	 */
	private static final int LOADING = 0x0;
	private static final int REFRESH = 0x1;
	private static final int TIMEOUT = 0x2;
	private static final int END = 0x3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Collector.onError(this);

		Intent it = getIntent();
		// The forum comes from the caller or from a sub-forum row click; without an intent no view
		// is built and nothing loads.
		if (it != null) {
			mForum = (Forum) it.getSerializableExtra(Constants.INTENT_DATA);
			initView();

			// The fetch starts from the handler rather than directly, so LOADING also shows the
			// progress view first.
			mHandler.sendEmptyMessage(LOADING);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Collector.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Collector.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCurrentTask != null) {
			mCurrentTask.cancel(true);
			mCurrentTask = null;
		}
	}

	private void initView() {
		setContentView(R.layout.bbs_detail_content);

		// The title setup runs before mTopicList is assigned, which is why the title click
		// listener checks it for null.
		updateTitle();
		toggleNaviTitle();

		mTopicList = (ListView) findViewById(android.R.id.list);
		mTopicList.setOnItemClickListener(this);

		mLoading = (FrameLayout) findViewById(R.id.loading);
		mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);
		mProgress.setIndeterminateDrawable(new LoadingDrawable(this.getApplicationContext()));
		mNoData = (TextView) mLoading.findViewById(R.id.no_data);
		// The loading frame, holding the spinner and the no-data text, stands in for the list
		// while it has no rows.
		mTopicList.setEmptyView(mLoading);

		mPostPanel = (RelativeLayout) findViewById(R.id.post_panel);

		ImageButton refresh = (ImageButton) findViewById(R.id.search);
		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Restarts the screen with the same intent, which reloads from topic 0; taps are
				// ignored while the initial load is still running.
				if (mIsLoadOver) {
					Intent it = getIntent();
					finish();
					startActivity(it);
				}
			}
		});
	}

	private void createSubForumView() {
		Object child = mForum.getChild();
		// Sub-forums arrive as an Object[] of maps; any other value, or none, adds no rows.
		if (child == null || !(child instanceof Object[])) {
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		Object[] subForum = (Object[]) child;
		
		for(Object o : subForum) {
			final HashMap<String, Object> forumMap = (HashMap<String, Object>) o;
			View layout = inflater.inflate(R.layout.bbs_forums_list_item, mTopicList, false);
			TextView forumName = (TextView) layout.findViewById(R.id.title);
			forumName.setText(TextUtil.decodeString((byte[]) forumMap.get("forum_name")));
			// The map is passed as header data and the row is selectable, but its own listener
			// handles clicks, and onItemClick skips header positions.
			mTopicList.addHeaderView(layout, forumMap, true);

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens another instance of this screen for the sub-forum, built from the same
					// map.
					Forum forum = (Forum) Utility.convertMapToObject(forumMap, Forum.class);
					Intent intent = new Intent(getApplicationContext(), ForumDetailActivity.class);
					intent.putExtra(Constants.INTENT_DATA, forum);
					startActivity(intent);
				}
			});
		}
	}

	private View createFooterView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// The footer spinner is kept in mFooterProgress so REFRESH and END can hide it once isEnd
		// holds.
		mFooterLoading = (FrameLayout) inflater.inflate(R.layout.bbs_loading, parent, false);
		mFooterProgress = (ProgressBar) mFooterLoading.findViewById(R.id.progressbar);
		mFooterProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));

		return mFooterLoading;
	}

	private View createTitleView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View titleView = inflater.inflate(R.layout.bbs_forum_detail_header, parent, false);

		ImageView icon = (ImageView) titleView.findViewById(R.id.icon);
		TextView detail = (TextView) titleView.findViewById(R.id.description);
		TextView postCount = (TextView) titleView.findViewById(R.id.post_count);

		// Uses the cached logo when the cache returns one, otherwise the default forum icon.
		Bitmap bmp = mCacheManager.getImageFromCache(mForum.getLogo_url(), this);
		if (bmp != null) {
			icon.setImageBitmap(bmp);
		} else {
			icon.setImageResource(R.drawable.bbs_forum_icon);
		}
		String des = TextUtil.decodeString(mForum.getDescription());
		if (TextUtils.isEmpty(des)) {
			detail.setText(R.string.content_null);
		} else {
			detail.setText(des);
		}

		// mTotalTopicsNum is already set here because handleResultInBackground runs before
		// displayResult, giving the topic label followed by a count such as 45.
		postCount.setText(new StringBuilder(getApplicationContext().getString(R.string.topic))
				.append(mTotalTopicsNum).toString());

		return titleView;
	}

	private View createPostView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// A list-style row that acts as the post button; a tap opens or closes the post panel.
		View mockListItem = inflater.inflate(R.layout.bbs_mock_list_item, parent, false);
		mockListItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				togglePostPanel();
			}
		});

		TextView postButton = (TextView) mockListItem.findViewById(R.id.item_title);
		postButton.setText(getApplicationContext().getString(R.string.post));

		return mockListItem;
	}

	@Override
	public Object handleResultInBackground(Object result) {
		// A result that is not a map passes unchanged to displayResult.
		if (result instanceof Map<?, ?>) {
			Map<String, Object> forumData = (Map<String, Object>) result;
			ArrayList<HashMap<String, Object>> topics = new ArrayList<HashMap<String, Object>>();

			// Only the first page gets the group header row and loads the post prefixes, because
			// later pages are appended under rows already shown.
			if (!mIsLazyload) {
				HashMap<String, Object> groupHeader = new HashMap<String, Object>();
				groupHeader.put("group_title",
						getApplicationContext().getString(R.string.forum_post_title));
				groupHeader.put("sub_only", true);

				topics.add(groupHeader);

				// Add POST category data
				mPrefixes = (Object[]) forumData.get("prefixes");
				initSpinnerAdapter();
			}

			mTotalTopicsNum = (Integer) forumData.get("total_topic_num");

			// With a total of 0 the topics array is not read, so the first page holds only the
			// group header.
			if (mTotalTopicsNum > 0) {
				Object[] topicArray = (Object[]) forumData.get("topics");
				for (Object o : topicArray) {
					HashMap<String, Object> topic = (HashMap<String, Object>) o;
					// Each topic map gains two display strings that the adapter binds to the
					// author and update views.
					topic.put("author_info", createAuthorInfo(topic));
					topic.put("update_info", createUpdateInfo(topic));
					topics.add(topic);
				}
			}

			return topics;
		}
		return result;
	}

	@Override
	public void displayResult(Object result) {
		// initial load pushes data to the list here
		if (!mIsLazyload) {
			// Keys pair with view ids by position: group_title to title, topic_title to
			// topic_title, author_info to topic_author, update_info to topic_update.
			AppListAdapter adapter = new AppListAdapter(
					getApplicationContext(),
					(ArrayList<HashMap<String, Object>>) result,
					R.layout.bbs_topic_list_item,
					new String[] { "group_title", "topic_title", "author_info", "update_info" },
					new int[] { R.id.title, R.id.topic_title, R.id.topic_author, R.id.topic_update },
					true);
			// The adapter calls lazyload, isEnd and isLoaded on this activity. Headers below
			// appear in the order added: the forum title (not selectable), then each sub-forum,
			// then the post row.
			adapter.setLazyloadListener(this);

			// Title View
			mTopicList.addHeaderView(createTitleView(mTopicList), null, false);

			// Sub Forum
			createSubForumView();

			// Footer View
			mTopicList.addFooterView(createFooterView(mTopicList));

			// Post View
			mTopicList.addHeaderView(createPostView(mTopicList));

			// With headers or a footer present, ListView wraps this adapter in a
			// HeaderViewListAdapter, which the lazy branch and onItemClick unwrap.
			mTopicList.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			// REFRESH ends the initial load and decides whether the footer spinner stays visible.
			mHandler.sendEmptyMessage(REFRESH);
		} else {
			HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) mTopicList
					.getAdapter();
			AppListAdapter currentAdapter = (AppListAdapter) headerViewAdapter.getWrappedAdapter();
			// lazyload push data here
			currentAdapter.addData((ArrayList<HashMap<String, Object>>) result);

			mHandler.sendEmptyMessage(END);
		}

		// Moves to the next page: 0 becomes 20, matching the 20 rows startAsyncTask requested.
		mStartIndex += ITEM_PER_PAGE + 1;
		// Clearing the in-flight state lets isEnd report true once the last page has arrived.
		mIsLoaded = true;
	}

	@Override
	public void handleError(XMLRPCFault e) {
		Log.w(TAG, "refresh forum detail becase of XMLRPCFault");
		Message msg = mHandler.obtainMessage();
		msg.what = TIMEOUT;
		// The fault is turned into display text, which TIMEOUT puts into the no-data view.
		msg.obj = XmlrpcUtil.handleXmlRpcFault(getApplicationContext(), e);
		mHandler.sendMessage(msg);
	}

	@Override
	public void handleRetry() {
		Log.w(TAG, "refresh forum detail becase of connection error");
		// No text is attached, so TIMEOUT keeps whatever the no-data view already shows.
		mHandler.sendEmptyMessage(TIMEOUT);
	}

	@Override
	public void lazyload() {
		// Marks a page as in flight, so isEnd and isLoaded stay false until displayResult or
		// TIMEOUT sets mIsLoaded again.
		mIsLoaded = false;
		mIsLazyload = true;

		startAsyncTask();
	}

	@Override
	public boolean isEnd() {
		// True only when no fetch is pending and the next start index has passed the last topic.
		// With 45 topics it turns true once start reaches 60. With 0 topics it is true from the
		// start (0 >= 0).
		return mIsLoaded && mStartIndex >= mTotalTopicsNum;
	}

	@Override
	public boolean isLoaded() {
		return mIsLoaded;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back first closes an open post panel; only a second press leaves the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode && mIsPanelOpen) {
			togglePostPanel();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HeaderViewListAdapter headerViewAdapter = (HeaderViewListAdapter) parent.getAdapter();
		int headerCount = headerViewAdapter.getHeadersCount();
		// Header rows (title, sub-forums, post row) sit below headerCount and have their own click
		// listeners, and the loading footer follows the topics. Subtracting headerCount turns the
		// list position into an adapter index.
		if(position >= headerCount
				&& position < headerViewAdapter.getCount() - headerViewAdapter.getFootersCount()) {
			AppListAdapter adapter = (AppListAdapter) headerViewAdapter.getWrappedAdapter();
			HashMap<String, Object> entry = (HashMap<String, Object>) adapter.getItem(position
					- headerCount);
			// The topic map becomes a Topic, sent along with the decoded forum name as the title.
			Topic topic = (Topic) Utility.convertMapToObject(entry, Topic.class);

			Intent intent = new Intent(getApplication(), TopicDetailActivity.class);
			intent.putExtra(Constants.INTENT_DATA, topic);
			intent.putExtra("title", TextUtil.decodeString(mForum.getForum_name()));
			startActivity(intent);
		}
	}

	/**
	 * Created with the activity on the main thread, so every case runs on the UI thread;
	 * background callbacks reach the views only through it.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Starts the first fetch; mIsLoadOver stays false until REFRESH or TIMEOUT.
			case LOADING: {
				mIsLoadOver = false;
				mProgress.setVisibility(View.VISIBLE);
				mNoData.setVisibility(View.GONE);
				startAsyncTask();
				break;
			}
			case REFRESH: {
				mIsLoadOver = true;
				// The footer spinner stays only while topics remain; with 12 topics it hides at
				// once, since start reaches 20 after the first page.
				if (isEnd()) {
					mFooterProgress.setVisibility(View.GONE);
				} else {
					mFooterProgress.setVisibility(View.VISIBLE);
				}
				break;
			}
			case TIMEOUT: {
				// Also clears a pending lazy page, so isLoaded reports true again after a failure.
				mIsLoadOver = true;
				mIsLoaded = true;
				Object msgObj = msg.obj;
				if (msgObj != null) {
					mNoData.setText((String) msgObj);
				}
				mProgress.setVisibility(View.GONE);
				mNoData.setVisibility(View.VISIBLE);
				break;
			}
			// After an appended page only the footer spinner changes; mIsLoadOver is left as it
			// is.
			case END: {
				if (isEnd()) {
					mFooterProgress.setVisibility(View.GONE);
				} else {
					mFooterProgress.setVisibility(View.VISIBLE);
				}
				break;
			}
			// These cases only record login state in PrefUtil; nothing on screen changes.
			case Constants.AUTHORIZE_SUCCESS: {
				PrefUtil.login();
				break;
			}
			case Constants.AUTHORIZE_FAILURE: {
				PrefUtil.logout();
				break;
			}
			}
		}
	};

	/**
	 * 创建作者信息栏
	 * 
	 * @param entry
	 *            Entry
	 * @return 作者信息栏
	 */
	private Object createAuthorInfo(HashMap<String, Object> entry) {
		String author = TextUtil.decodeString((byte[]) entry.get("topic_author_name"));
		int replyCount = (Integer) entry.get("reply_number");
		int viewCount = (Integer) entry.get("view_number");

		// Yields author | replies/views, e.g. name | 3/120; String.valueOf turns a null name into
		// the text null.
		return new StringBuilder(String.valueOf(author)).append(" | ").append(replyCount).append("/")
				.append(viewCount).toString();
	}

	/**
	 * 创建更新时间
	 * 
	 * @param entry
	 *            Entry
	 * @return 带描述文字的最后更新时间
	 */
	private Object createUpdateInfo(HashMap<String, Object> entry) {
		// Expects last_reply_time as a Date; the Calendar round trip yields the same instant.
		Date date = (Date) entry.get("last_reply_time");
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(date);

		// The last-reply label is followed by a relative span at minute resolution, such as 5
		// minutes ago.
		return new StringBuilder(getResources().getString(R.string.last_reply_txt)).append(
				DateUtils.getRelativeTimeSpanString(cal.getTime().getTime(),
						System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)).toString();
	}

	private void startAsyncTask() {
		// Requests topics mStartIndex through endIndex, e.g. 20 and 39 for the second page.
		int endIndex = mStartIndex + ITEM_PER_PAGE;
		mCurrentTask = new AppAsyncTask();
		mCurrentTask.setResultHandler(this);
		mCurrentTask.execute(Constants.GET_TOPIC, mForum.getForum_id(), mStartIndex, endIndex);
	}

	private void updateTitle() {
		TextView title = (TextView) findViewById(R.id.top_title);
		title.setText(TextUtil.decodeString(mForum.getForum_name()));
		// Tapping the title jumps back to the top of the list.
		title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mTopicList != null) {
					mTopicList.setSelection(0);
				}
			}
		});

		TextView logo = (TextView) findViewById(R.id.logo);
		logo.setBackgroundResource(R.drawable.bbs_back_button);
		// The logo view is styled as a back button and closes the screen.
		logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 按返回键和发帖按钮时候更新标题区发帖按钮状态
	 * 
	 */
	private void toggleNaviTitle() {
		TextView naviTitle = (TextView) findViewById(R.id.top_title_navi);
		if (mIsPanelOpen) {
			naviTitle.setVisibility(View.VISIBLE);
			naviTitle.setText(R.string.post);
		} else {
			naviTitle.setText(null);
			naviTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * 打开登录Activity
	 */
	private void openLoginActivity() {
		Intent it = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(it);
	}

	/**
	 * 切换发帖板显示和隐藏
	 */
	private void togglePostPanel() {
		if (!mIsPanelOpen) {
			// A guest is sent to login instead; the panel stays closed and mIsPanelOpen is
			// unchanged, so a later tap tries again.
			if (!PrefUtil.isLogin(getApplicationContext())) {
				// 论坛登录
				openLoginActivity();
			} else {
				mPostPanel.setVisibility(View.VISIBLE);
				Spinner prefixSpinner = (Spinner) findViewById(R.id.prefix);
				// mSpinnerAdapter is built only when the first response had prefixes.
				prefixSpinner.setAdapter(mSpinnerAdapter);

				mIsPanelOpen = !mIsPanelOpen;

				// Bind post action
				Button button = (Button) findViewById(R.id.post_done);
				// The button is re-enabled on every open. It is disabled on click to block a
				// second submit, and postNewTopic re-enables it when the post fails.
				button.setEnabled(true);
				// Each open replaces the previous listener, so one click posts only once.
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						postNewTopic();
					}
				});
			}
		} else {
			mPostPanel.setVisibility(View.GONE);

			mIsPanelOpen = !mIsPanelOpen;
		}
		toggleNaviTitle();
	}

	/**
	 * 初始化POST版块分类Spinner数据
	 */
	private void initSpinnerAdapter() {
		// With zero prefixes nothing is built, and postNewTopic falls back to an empty prefix id.
		int cateCount = mPrefixes.length;
		if (cateCount > 0) {
			mPrefixNames = new String[cateCount];
			mPrefixIds = new String[cateCount];
			for (int i = 0; i < cateCount; i++) {
				HashMap<String, Object> map = (HashMap<String, Object>) mPrefixes[i];
				mPrefixNames[i] = TextUtil.decodeString((byte[]) map.get("prefix_display_name"));
				// Names and ids share an index, so spinner position i selects mPrefixIds[i].
				mPrefixIds[i] = (String) map.get("prefix_id");
			}

			mSpinnerAdapter = new ArrayAdapter<String>(getApplicationContext(),
					android.R.layout.simple_spinner_item, mPrefixNames);
			mSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}

	/**
	 * 发新贴
	 * 
	 */
	private void postNewTopic() {
		EditText postTitle = (EditText) findViewById(R.id.post_title);
		String title = postTitle.getText().toString();

		Spinner spinner = (Spinner) findViewById(R.id.prefix);
		// A position of -1 (no selection) or one outside mPrefixIds gives an empty prefix id.
		int prefixPosition = spinner.getSelectedItemPosition();
		// forums without prefixes have no selectable category
		String currentPrefixId = (mPrefixIds != null && prefixPosition >= 0
				&& prefixPosition < mPrefixIds.length) ? mPrefixIds[prefixPosition] : "";

		EditText content = (EditText) findViewById(R.id.edit_content);
		String text = content.getText().toString();

		// The title is checked before the content; each failed check re-enables the button so the
		// user can try again.
		if (TextUtils.isEmpty(title)) {
			Utility.makeEventToast(getApplicationContext(), getString(R.string.post_title_alert));
			findViewById(R.id.post_done).setEnabled(true);
		} else if (TextUtils.isEmpty(text)) {
			Utility.makeEventToast(getApplicationContext(), getString(R.string.post_content_alert));
			findViewById(R.id.post_done).setEnabled(true);
		} else {
			AppAsyncTask postTask = new AppAsyncTask();
			postTask.setResultHandler(new AppAsyncTask.XmlrpcResultHandler() {

				@Override
				public void handleRetry() {
					Log.w(TAG, "post new topic becase of connection error");
					// Also sends TIMEOUT, which makes the list's empty view show its no-data text.
					mHandler.sendEmptyMessage(TIMEOUT);
					Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_error));
					findViewById(R.id.post_done).setEnabled(true);
				}

				@Override
				public Object handleResultInBackground(Object result) {
					return result;
				}

				@Override
				public void handleError(XMLRPCFault e) {
					Log.w(TAG, "post new topic becase of XMLRPCFault");
					// This path posts its toast and button update to the UI thread with
					// runOnUiThread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utility.makeEventToast(getApplicationContext(), getString(R.string.alert_post_error));
							findViewById(R.id.post_done).setEnabled(true);
						}
					});
				}

				@Override
				public void displayResult(Object result) {
					HashMap<String, Object> map = (HashMap<String, Object>) result;
					// The response map's Boolean result flag decides success.
					boolean success = (Boolean) map.get("result");
					if (success) {
						Utility.makeEventToast(getApplicationContext(),
								getString(R.string.alert_post_ok));

						// Success clears the fields and closes the panel; the topic list is not
						// reloaded.
						resetPostPanel();
						togglePostPanel();
					} else {
						Utility.makeEventToast(getApplicationContext(),
								getString(R.string.alert_post_error));
						findViewById(R.id.post_done).setEnabled(true);
					}

				}
			});
			// The R.string.tag text is appended to the body before encoding.
			String signText = new StringBuilder(text).append(getString(R.string.tag)).toString();
			// After the method name come the forum id, the encoded title, an empty byte array, the
			// encoded body, an empty string and the prefix id.
			postTask.execute(Constants.CREATE_TOPIC, mForum.getForum_id(), TextUtil.encodeString(title),
					new byte[0], TextUtil.encodeString(signText), "", currentPrefixId);
		}
	}

	/**
	 * 重置发贴板
	 */
	private void resetPostPanel() {
		EditText postTitle = (EditText) findViewById(R.id.post_title);
		postTitle.setText(null);

		Spinner spinner = (Spinner) findViewById(R.id.prefix);
		// Returns to the first prefix; a forum without prefixes has no items here.
		spinner.setSelection(0);

		EditText content = (EditText) findViewById(R.id.edit_content);
		content.setText(null);
	}

}
