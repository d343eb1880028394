/*
 * Shows a title and text passed as intent extras by showNoticeDialog, and finishes when the close
 * button is tapped.
 */
package com.valrovan.official.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * 公告/提示框：标题、内容、关闭按钮
 */
public class NoticeDialogActivity extends BaseActivity {

	/**
	 * Extra keys shared by showNoticeDialog and onCreate. A missing extra gives null, which a
	 * TextView shows as empty text.
	 */
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_NOTICE = "notice";

	public static void showNoticeDialog(Context context, String title, String notice) {
		Intent intent = new Intent(context, NoticeDialogActivity.class);
		intent.putExtra(EXTRA_TITLE, title);
		intent.putExtra(EXTRA_NOTICE, notice);
		// Can be called from any Context, because startScreen adds FLAG_ACTIVITY_NEW_TASK when
		// needed.
		startScreen(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("ln_notice_layout"));
		((TextView) findViewById(id("ln_notice_title_txt"))).setText(getIntent().getStringExtra(EXTRA_TITLE));
		((TextView) findViewById(id("ln_notice_content_txt"))).setText(getIntent().getStringExtra(EXTRA_NOTICE));
		findViewById(id("ln_notice_ibtn_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
