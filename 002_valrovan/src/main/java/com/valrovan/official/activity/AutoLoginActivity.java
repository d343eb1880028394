/*
 * Shows the last signed-in account and counts down login_sec seconds, one tick per second on the
 * main handler, then logs in with that saved user through doTokenLogin. Tapping switch, a failed
 * login, or having no saved user all open LoginActivity and close this screen. Any pending tick is
 * removed before leaving or on destroy, so a late token login cannot fire.
 */
package com.valrovan.official.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valrovan.official.common.ValroVanContext;
import com.valrovan.official.contract.LoginContract;
import com.valrovan.official.contract.impl.LoginPresenter;
import com.valrovan.official.logic.FloatManager;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.util.ToastUtils;
import com.valrovan.official.vo.UserBean;

/**
 * 自动登录：显示上次的账号，倒数 login_sec 秒后用保存的token登录；可切换账号（打开LoginActivity）。
 * token登录失败时提示并打开LoginActivity。
 */
public class AutoLoginActivity extends BaseActivity implements LoginContract.View {

	private LoginContract.Presenter mPresenter;
	private UserBean mUser;
	private TextView mTimerTxt;
	/**
	 * Seconds left. Each tick shows the value and then lowers it by one.
	 */
	private int mCount;

	/**
	 * Example with login_sec 3: the screen shows 3, then 2, then 1 one second apart, and the next
	 * tick calls doTokenLogin about 3 seconds after start. With a count of 0, the login runs at
	 * once inside onCreate.
	 */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mCount <= 0) {
				mPresenter.doTokenLogin(mUser);
				return;
			}
			mTimerTxt.setText(String.valueOf(mCount));
			mCount--;
			mainHandler.postDelayed(this, 1000);
		}
	};

	public static void startAutoLogin(Context context) {
		Intent intent = new Intent(context, AutoLoginActivity.class);
		startScreen(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("ln4_auto_login"));
		mPresenter = new LoginPresenter(this, this);
		mUser = mPresenter.getLastUser();
		// With no saved user, the activity leaves before mTimerTxt is set or the tick starts, so
		// mTick never runs.
		if (mUser == null) {
			switchAccount();
			return;
		}
		((TextView) findViewById(id("ln4_auto_login_account_txt"))).setText(mUser.getAccount());
		mTimerTxt = (TextView) findViewById(id("ln4_auto_login_timer_txt"));
		findViewById(id("ln4_auto_login_switch_txt")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchAccount();
			}
		});
		// Falls back to 0 when no init result is held, which means an immediate token login.
		mCount = ValroVanContext.initResultBean == null ? 0 : ValroVanContext.initResultBean.login_sec;
		mTick.run();
	}

	private void switchAccount() {
		// Stops a pending tick so a token login cannot start after leaving for LoginActivity.
		mainHandler.removeCallbacks(mTick);
		LoginActivity.startLogin(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Without this, a posted tick would still run after destroy and start a login from a dead
		// screen.
		mainHandler.removeCallbacks(mTick);
		super.onDestroy();
	}

	@Override
	public void showError(String msg) {
		ToastUtils.show(this, msg);
		// Unlike the toast-only BaseActivity version, an error here also sends the user to manual
		// login.
		switchAccount();
	}

	@Override
	public void onLoginSuccess(UserBean user) {
		// The float is shown over the game's current activity when one is known, otherwise over
		// this screen.
		FloatManager.getInstance(Api.curActivity != null ? Api.curActivity : this).showFloat();
		CallbackHelper.onLoginSuccess(user.getAccount(), user.getUnion_uid(), user.getLogin_token());
		finish();
	}
}
