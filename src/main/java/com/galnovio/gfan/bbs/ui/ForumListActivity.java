/*
 * Shows the forum list: on creation it builds a list whose adapter maps each forum's logo_url,
 * forum_name and today_posts onto a row, then starts a forum request through AppAsyncTask with
 * this activity as result handler. The background callback flattens the response into one list of
 * maps, displayResult adds it to the adapter, and each outcome posts a message to mHandler, which
 * toggles the loading panel and the mIsLoadOver flag. mIsLoadOver keeps refresh taps from starting
 * a second load while one is running. Tapping a row converts its map into a Forum and opens the
 * detail screen.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;
import com.galnovio.gfan.bbs.Constants;
import com.galnovio.gfan.bbs.common.AppAsyncTask;
import com.galnovio.gfan.bbs.common.LoadingDrawable;
import com.galnovio.gfan.bbs.common.Utility;
import com.galnovio.gfan.bbs.vo.Forum;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlrpc.android.XMLRPCFault;

/*
 * list for forum
 */
public class ForumListActivity extends Activity implements AppAsyncTask.XmlrpcResultHandler,
        AdapterView.OnItemClickListener {
    private static final String TAG = "ForumListActivity";

    /**
     * Message codes for mHandler; REFRESH and TIMEOUT currently produce the same visible state and
     * differ only in which path sent them.
     */
    private static final int LOADING = 0x00;
    private static final int REFRESH = 0x01;
    private static final int TIMEOUT = 0x02;

    private ListView mForumList;
    private FrameLayout mLoading;
    private ProgressBar mProgress;
    private TextView mNoData;
    private AppAsyncTask mCurrentTask;
    /**
     * True when no load is running; startLoading only begins a request while it is true, and only
     * mHandler changes it.
     */
    private boolean mIsLoadOver = true;

    /**
     * All load state changes go through this handler so that view updates run on the thread that
     * created it, whichever callback posted the message.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOADING:
                mIsLoadOver = false;
                // Clearing the adapter empties the list, which makes the ListView show its empty
                // view, the loading panel, with the spinner in it.
                AppListAdapter adapter = (AppListAdapter) mForumList
                        .getAdapter();
                adapter.clearData();
                mProgress.setVisibility(View.VISIBLE);
                mNoData.setVisibility(View.GONE);
                break;
            case REFRESH:
                mIsLoadOver = true;
                mProgress.setVisibility(View.GONE);
                // The no-data text is made visible even after a successful load; it only shows
                // while the list is empty, because the panel is the list's empty view.
                mNoData.setVisibility(View.VISIBLE);
                break;
            case TIMEOUT:
                mIsLoadOver = true;
                mProgress.setVisibility(View.GONE);
                mNoData.setVisibility(View.VISIBLE);
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collector.onError(this);
        initView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Collector.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        Collector.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any load still in flight and drops the reference when the activity goes away.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
            mCurrentTask = null;
        }
    }

    /**
     * init view solution
     */
    private void initView() {
        setContentView(R.layout.bbs_detail_content);
        mLoading = (FrameLayout) findViewById(R.id.loading);
        mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);
        mProgress.setIndeterminateDrawable(new LoadingDrawable(
                getApplicationContext()));
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);

        mForumList = (ListView) findViewById(android.R.id.list);
        // The loading frame doubles as the empty view, so spinner or no-data text appear only
        // while the adapter holds no rows.
        mForumList.setEmptyView(mLoading);
        mForumList.setOnItemClickListener(this);

        // Starts with no data; rows are appended later by displayResult, and each row binds the
        // keys logo_url, forum_name and today_posts to the icon, title and number views in that
        // order.
        AppListAdapter adapter = new AppListAdapter(getApplicationContext(), null,
                R.layout.bbs_forums_list_item, new String[] { "logo_url",
                        "forum_name", "today_posts" }, new int[] { R.id.icon,
                        R.id.title, R.id.number }, true);
        mForumList.setAdapter(adapter);

        // The button with id search acts as the refresh button here.
        ImageButton refresh = (ImageButton) findViewById(R.id.search);
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoading();
            }

        });
        ((TextView) findViewById(R.id.top_title_navi)).setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText(getString(R.string.furom));
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mForumList != null) {
                    // Tapping the title scrolls the list back to the first row.
                    mForumList.setSelection(0);
                }
            }

        });
        TextView logo = (TextView) findViewById(R.id.logo);
        logo.setBackgroundResource(R.drawable.market_home_button);
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(),
                        HomeActivity.class);
                // CLEAR_TOP finishes the activities stacked above an existing HomeActivity instead
                // of adding another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        });
        startLoading();
    }

    /**
     * begin to load forum
     */
    private void startLoading() {
        // Taps while a load is running are ignored instead of queuing a second request.
        if (mIsLoadOver) {
            mHandler.sendEmptyMessage(LOADING);
            mCurrentTask = new AppAsyncTask();
            mCurrentTask.setResultHandler(this);
            mCurrentTask.execute(Constants.GET_FORUM);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
        // The row is a HashMap of forum fields; Utility turns it into a Forum object, which
        // travels to ForumDetailActivity under Constants.INTENT_DATA.
        Forum forum = (Forum) Utility.convertMapToObject(
                adapter.getItem(position), Forum.class);
        Intent intent = new Intent(getApplicationContext(),
                ForumDetailActivity.class);
        intent.putExtra(Constants.INTENT_DATA, forum);
        startActivity(intent);
    }

    @Override
    public void handleError(XMLRPCFault e) {
        Log.w(TAG, "refresh forum list because of XMLRPCFault");
        // Server faults and connection errors both end the load as TIMEOUT, leaving whatever the
        // list already shows, which after LOADING is empty.
        mHandler.sendEmptyMessage(TIMEOUT);
    }

    @Override
    public void handleRetry() {
        Log.w(TAG, "refresh forum list because of connection error");
        mHandler.sendEmptyMessage(TIMEOUT);
    }

    @Override
    public Object handleResultInBackground(Object result) {
        // Flattens the forum tree one level: each top-level forum map is added, and when its
        // sub_only flag is true its child array follows it directly. Example: [A(sub_only false),
        // B(sub_only true, child [B1, B2])] becomes [A, B, B1, B2]. Each top-level map must carry
        // a Boolean sub_only, and a sub_only forum must carry a child array.
        if (result instanceof Object[]) {
            Object[] response = (Object[]) result;
            ArrayList<HashMap<String, ?>> data = new ArrayList<HashMap<String, ?>>();

            for (Object forum : response) {
                HashMap<String, Object> forumMap = (HashMap<String, Object>) forum;
                data.add(forumMap);
                boolean subOnly = (Boolean) forumMap.get("sub_only");
                if (subOnly) {
                    Object[] sub = (Object[]) forumMap.get("child");
                    for (Object s : sub) {
                        HashMap<String, Object> subForum = (HashMap<String, Object>) s;
                        data.add(subForum);
                    }
                }
            }
            return data;
        } else {
            // Any other response shape is passed through unchanged to displayResult.
            return result;
        }
    }

    @Override
    public void displayResult(Object result) {
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) result;
        AppListAdapter adapter = (AppListAdapter) mForumList.getAdapter();
        // New rows are appended; the earlier clear in the LOADING message keeps a refresh from
        // duplicating the list.
        adapter.addData(data);
        mHandler.sendEmptyMessage(REFRESH);
    }

}
