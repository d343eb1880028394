/*
 * Base of the SDK's screens, on top of com.valrovan.activity.BaseActivity. It adds a main-thread
 * Handler created in onCreate, a launcher that works from any Context, clipboard copy, opening the
 * dialer, and default showError and exit for contract views.
 */
package com.valrovan.official.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.valrovan.official.util.ToastUtils;

/**
 * 官方SDK界面的基类：资源按名查找（id/layout/string）沿用 com.valrovan.activity.BaseActivity，
 * 另加主线程Handler、复制、拨号，以及 contract 中 View 的 showError/exit
 */
public class BaseActivity extends com.valrovan.activity.BaseActivity {

	/**
	 * Null until onCreate runs, so subclasses must call super.onCreate before posting to it.
	 */
	protected Handler mainHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 打开界面；context不是Activity时加 FLAG_ACTIVITY_NEW_TASK
	 */
	protected static void startScreen(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context such as the application needs
			// FLAG_ACTIVITY_NEW_TASK, otherwise startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * 复制到剪贴板
	 */
	public void systemCopy(String text) {
		ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is stored with no label.
		cm.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/**
	 * 打开拨号界面（不直接拨出）
	 */
	public void systemCall(String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in and needs no call
		// permission. The number is appended as given, without encoding.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void showError(String msg) {
		ToastUtils.show(this, msg);
	}

	public void exit() {
		finish();
	}
}
