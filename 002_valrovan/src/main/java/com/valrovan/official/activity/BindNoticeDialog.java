/*
 * Shows a title-less dialog over Api.curActivity with the account and password formatted into
 * string resources, closed by a skip button. Layout, view ids and strings are all looked up by
 * name through ResourcesUtil.
 */
package com.valrovan.official.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valrovan.official.open.Api;
import com.valrovan.official.util.ResourcesUtil;

/**
 * 未绑定用户的提示框：显示账号和密码，提醒用户记下（显示在 Api.curActivity 上）
 */
public class BindNoticeDialog {

	public void showBindNoticeDialog(String account, String password, String union_uid, String login_token) {
		Activity activity = Api.curActivity;
		// Shows nothing when there is no current activity or it is finishing, because a dialog
		// needs a live activity window.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		ResourcesUtil res = ResourcesUtil.getInstance(activity);
		final Dialog dialog = new Dialog(activity);
		// Window features must be requested before setContentView, otherwise the platform throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Inflated without a parent, so the root layout params of ln4_bind_notice are not applied
		// until the dialog sets the view.
		View view = LayoutInflater.from(activity).inflate(res.getLayout("ln4_bind_notice"), null);
		((TextView) view.findViewById(res.getId("ln4_bind_notice_account_txt")))
				.setText(activity.getString(res.getString("ln4_bind_notice_account"), account));
		((TextView) view.findViewById(res.getId("ln4_bind_notice_password_txt")))
				.setText(activity.getString(res.getString("ln4_bind_notice_password"), password));
		view.findViewById(res.getId("ln4_bind_notice_skip_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.show();
	}
}
