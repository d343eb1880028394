/*
 * Landing screen with two choices: guest login through LoginPresenter, or opening LoginActivity
 * and closing this screen. A successful login shows the float, reports to CallbackHelper and
 * finishes this screen.
 */
package com.valrovan.official.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrovan.official.contract.LoginContract;
import com.valrovan.official.contract.impl.LoginPresenter;
import com.valrovan.official.logic.FloatManager;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.vo.UserBean;

/**
 * 无登录记录时的首页：游客登录、账号登录
 */
public class IndexActivity extends BaseActivity implements LoginContract.View {

	private LoginContract.Presenter mPresenter;

	public static void startIndex(Context context) {
		Intent intent = new Intent(context, IndexActivity.class);
		startScreen(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("ln4_index"));
		mPresenter = new LoginPresenter(this, this);
		findViewById(id("ln4_index_guest_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPresenter.doGuestLogin();
			}
		});
		findViewById(id("ln4_index_account_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginActivity.startLogin(IndexActivity.this);
				// Finishing here keeps this screen out of the back stack once LoginActivity is
				// open.
				finish();
			}
		});
	}

	/**
	 * Errors use BaseActivity's showError, which only shows a toast and keeps this screen open for
	 * another try.
	 */
	@Override
	public void onLoginSuccess(UserBean user) {
		// The float is shown over the game's current activity when one is known, otherwise over
		// this screen.
		FloatManager.getInstance(Api.curActivity != null ? Api.curActivity : this).showFloat();
		CallbackHelper.onLoginSuccess(user.getAccount(), user.getUnion_uid(), user.getLogin_token());
		finish();
	}
}
