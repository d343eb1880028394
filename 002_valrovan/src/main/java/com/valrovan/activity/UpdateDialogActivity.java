/*
 * Shows an update notice with a title, optional HTML content and two buttons: OK opens the given
 * URL in whatever app handles it, and exit closes the notice or, when force update is set, exits
 * the app. showNoticeDialog packs the values into Intent extras that onCreate reads back.
 */
package com.valrovan.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valrovan.sdk.util.AndroidUtil;
import com.valrovan.sdk.util.StringUtils;

/**
 * 升级窗口.
 */
public class UpdateDialogActivity extends BaseActivity {
	
	/**
	 * Extra keys shared by showNoticeDialog and onCreate; EXTRA_FORCE_UPDATE has the same value as
	 * the force key in DiffUpdateDialogActivity.
	 */
	private static final String EXTRA_TITLE = "extra_title";
	private static final String EXTRA_CONTENT = "extra_content";
	private static final String EXTRA_FORCE_UPDATE = "force_update";
	private static final String EXTRA_URL = "extra_url";
	
	private WebView mWebView;
	private TextView mTitleTxt;
	private TextView mContentTxt;
	private Button mExitBtn;
	private Button mOkBtn;
	
	private boolean mForceUpdate;
	
	public static void showNoticeDialog(Context context, String title, String content, String url, boolean forceUpdate) {
		Intent intent = new Intent(context, UpdateDialogActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_CONTENT, content);
		intent.putExtra(EXTRA_FORCE_UPDATE, forceUpdate);
		intent.putExtra(EXTRA_URL, url);
		context.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// With force update the back key is ignored, leaving the buttons as the only way out.
		if(!mForceUpdate) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		setContentView(layout("lnfusion_notice_layout"));
		
		mWebView = (WebView) findViewById(id("ln_fusion_notice_content_web"));
		mTitleTxt = (TextView) findViewById(id("ln_fusion_notice_title_txt"));
		mContentTxt = (TextView) findViewById(id("ln_fusion_notice_content_txt"));
		mExitBtn = (Button) findViewById(id("ln_fusion_notice_exit_btn"));
		mOkBtn = (Button) findViewById(id("ln_fusion_notice_ok_btn"));

		mWebView.setVisibility(View.GONE);
		mContentTxt.setVisibility(View.GONE);
		
		// The resource text is a fallback: it stays unless the caller's title extra is non-empty,
		// in which case that title replaces it, rendered as HTML.
		String title = string("lnfusion_update_notice");
		mTitleTxt.setText(title);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		String content = getIntent().getStringExtra(EXTRA_CONTENT);
		final String url = getIntent().getStringExtra(EXTRA_URL);
		mForceUpdate = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE, false);
		
		// Content stays hidden unless non-empty, and is then rendered as HTML with clickable
		// links.
		if (!StringUtils.isEmpty(content)) {
			mContentTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mContentTxt.setVisibility(View.VISIBLE);
			mContentTxt.setText(Html.fromHtml(content));
		}
		if (!StringUtils.isEmpty(title)) {
			mTitleTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mTitleTxt.setText(Html.fromHtml(title));
		}

		mExitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mForceUpdate) {
					// Force update turns exit into leaving the whole app through
					// AndroidUtil.exitApp.
					AndroidUtil.exitApp(UpdateDialogActivity.this);
				} else {
					finish();
				}
			}
		});
		
		mOkBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The url extra is parsed as given and handed to an ACTION_VIEW Intent, so the
				// system picks the app that opens it, such as a browser for an http link.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	
}
