/*
 * Shows one web page named by the launching intent's "url" extra. The url doubles as the title bar
 * text, the logo acts as a back button that finishes the activity, and the navigation and search
 * controls are hidden. The page loads in a WebView with built-in zoom controls, and statistics
 * Collector calls are mirrored in onResume and onPause.
 */
package com.galnovio.gfan.bbs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gfan.sdk.statistics.Collector;
import com.zalmevik.gfan.R;

public class WebActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Collector.onError(this);
		setContentView(R.layout.bbs_webview_layout);
		String url;
		TextView textView;
		Intent intent = getIntent();
		// Without an intent the layout appears with no page loaded.
		if (intent != null) {
			url = intent.getStringExtra("url");
			textView = (TextView) findViewById(R.id.top_title);
			textView.setText(url);
			textView = (TextView) findViewById(R.id.logo);
			textView.setBackgroundResource(R.drawable.bbs_back_button);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			textView = (TextView) findViewById(R.id.top_title_navi);
			textView.setVisibility(View.GONE);

			ImageButton imgBtn = (ImageButton) findViewById(R.id.search);
			imgBtn.setVisibility(View.GONE);
			WebView webView = (WebView) findViewById(R.id.web_view);
			webView.loadUrl(url);
			webView.getSettings().setBuiltInZoomControls(true);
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

}
