/*
 * Account login screen. The fields are prefilled from the last user, and submit sends the trimmed
 * account and the password to LoginPresenter. A checkbox shows or hides a list of saved login
 * records: tapping a row fills the fields and closes the list, and its remove button deletes that
 * record. Guest login is offered here as well. Success shows the float, reports to CallbackHelper
 * and finishes.
 */
package com.valrovan.official.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrovan.official.contract.LoginContract;
import com.valrovan.official.contract.impl.LoginPresenter;
import com.valrovan.official.logic.FloatManager;
import com.valrovan.official.open.Api;
import com.valrovan.official.open.CallbackHelper;
import com.valrovan.official.vo.UserBean;

/**
 * 账号登录：账号密码（预填最近登录的用户）、登录记录（选择或删除）、游客登录
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

	private LoginContract.Presenter mPresenter;
	private EditText mAccountEdt;
	private EditText mPswEdt;
	private CompoundButton mAccountChk;
	private LinearLayout mRecordLayout;

	public static void startLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		startScreen(context, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout("ln4_login"));
		mPresenter = new LoginPresenter(this, this);
		mAccountEdt = (EditText) findViewById(id("ln4_login_accout_edt"));
		mPswEdt = (EditText) findViewById(id("ln4_login_psw_edt"));
		mAccountChk = (CompoundButton) findViewById(id("ln4_login_account_chk"));
		mRecordLayout = (LinearLayout) findViewById(id("ln4_login_record_layout"));

		// A null last user leaves both fields empty.
		fill(mPresenter.getLastUser());

		findViewById(id("ln4_login_submit_btn")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the account is trimmed; spaces in the password are sent as typed.
				mPresenter.doLogin(new UserBean(mAccountEdt.getText().toString().trim(), mPswEdt.getText().toString()));
			}
		});
		findViewById(id("ln4_login_guest_txt")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPresenter.doGuestLogin();
			}
		});
		mAccountChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showRecords(isChecked);
			}
		});
	}

	/**
	 * Fills both fields from the user, or clears both when user is null.
	 */
	private void fill(UserBean user) {
		mAccountEdt.setText(user == null ? "" : user.getAccount());
		mPswEdt.setText(user == null ? "" : user.getPassword());
	}

	/**
	 * 登录记录列表：点账号填入，点删除移除该记录
	 */
	private void showRecords(boolean show) {
		// Clears the list on every call, so calling it again rebuilds the list from the
		// presenter's current records.
		mRecordLayout.removeAllViews();
		mRecordLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show) {
			return;
		}
		for (final UserBean user : mPresenter.getLoginRecord()) {
			// Inflated against the list so the row layout's params apply, but not attached here;
			// the row is added by hand below.
			View row = getLayoutInflater().inflate(layout("ln4_login_record_row"), mRecordLayout, false);
			TextView txt = (TextView) row.findViewById(id("ln4_login_record_txt"));
			txt.setText(user.getAccount());
			txt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fill(user);
					// Unchecking fires the checkbox listener, which calls showRecords(false) and
					// hides the list.
					mAccountChk.setChecked(false);
				}
			});
			row.findViewById(id("ln4_login_record_remove_ibtn")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPresenter.removeLoginRecord(user.getAccount());
					// Compared with the trimmed field text. For example, a field holding " bob "
					// matches the record "bob", and both fields are then cleared so the removed
					// user's password is not left behind.
					if (user.getAccount().equals(mAccountEdt.getText().toString().trim())) {
						fill(null);
					}
					// Rebuilds the list so the removed row disappears.
					showRecords(true);
				}
			});
			mRecordLayout.addView(row);
		}
	}

	/**
	 * The float is shown over the game's current activity when one is known, otherwise over this
	 * screen.
	 */
	@Override
	public void onLoginSuccess(UserBean user) {
		FloatManager.getInstance(Api.curActivity != null ? Api.curActivity : this).showFloat();
		CallbackHelper.onLoginSuccess(user.getAccount(), user.getUnion_uid(), user.getLogin_token());
		finish();
	}
}
