/*
 * Shows an update prompt that downloads a patch, merges it into a new APK and starts its install.
 * showDiffUpdateDialog packs the patch URL, expected MD5, remark and force flag into the launching
 * Intent, and onCreate reads them back and wires the two buttons. Tapping update calls
 * AppUpdateManager.downloadAndMerge, whose callbacks post messages to mHandler, so progress,
 * failure, download-done and merge-done each change the views from the handler's thread. With
 * force update on, back is ignored and exit leaves the whole app instead of just closing the
 * dialog.
 */
package com.valrovan.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrovan.sdk.logic.AppUpdateManager;
import com.valrovan.sdk.logic.AppUpdateManager.ApkDownloadCallback;
import com.valrovan.sdk.patch.ApkUtils;
import com.valrovan.sdk.util.LogUtil;
import com.valrovan.sdk.util.StringUtils;

/**
 * 差量升级窗口.
 */
public class DiffUpdateDialogActivity extends BaseActivity {
	
	private static final String TAG = DiffUpdateDialogActivity.class.getSimpleName();

	/**
	 * Intent extra keys written by showDiffUpdateDialog and read by onCreate; changing one side
	 * alone loses the value.
	 */
	private static final String NEW_APK_MD5 = "new_apk_md5";
	private static final String PATCH_URL = "patch_url";
	private static final String REMARK = "remark";
	private static final String FORCE_UPDATE = "force_update";
	
	private TextView mTitleTxt;
	private TextView mContentTxt;
	private Button mExitBtn;
	private Button mUpdateBtn;
	private ProgressBar mProgressBar;
	
	/**
	 * Read once in onCreate from the Intent, defaulting to false, and consulted by the exit button
	 * and onBackPressed.
	 */
	private boolean mForceUpdate;
	
	/**
	 * Message kinds are carried in Message.arg1, not Message.what, so handleMessage switches on
	 * arg1.
	 */
	private static final int MSG_UPDATE_PROGRESS = 1;
	private static final int MSG_DOWNLOAD_FAIL = 2;
	private static final int MSG_DOWNLOAD_SUCC = 3;
	private static final int MSG_MERGE_SUCC = 4;
	
	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread creating
	 * the activity; the download callbacks only post messages here and all view changes happen in
	 * handleMessage.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case MSG_UPDATE_PROGRESS:
				int progress = msg.arg2;
				if (mProgressBar != null) {
					mProgressBar.setProgress(progress);
				}
				break;
			case MSG_DOWNLOAD_FAIL:
				// Cancels the download and restores the submit label before showing the error text
				// carried in msg.obj.
				hideUpdateProgress();
				
				String errMsg = (String) msg.obj;
				Toast.makeText(DiffUpdateDialogActivity.this, errMsg, Toast.LENGTH_SHORT).show();
				break;
			case MSG_DOWNLOAD_SUCC:
				mUpdateBtn.setText(string("lnfusion_update_prepare_title"));
				// Replacing the listener means that after the download finishes, further taps only
				// show a notice instead of calling downloadAndMerge again.
				mUpdateBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(DiffUpdateDialogActivity.this, string("lnfusion_update_prepare"), Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case MSG_MERGE_SUCC:
				final String newApkPath = (String) msg.obj;
				// The install starts at once; the button is then rebound to the same path so the
				// user can start the install again if it was dismissed.
				ApkUtils.installApk(DiffUpdateDialogActivity.this, newApkPath);
				
				mUpdateBtn.setText(string("lnfusion_update_start"));
				mUpdateBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ApkUtils.installApk(DiffUpdateDialogActivity.this, newApkPath);
					}
				});
				
				break;
			}
		}

	};
	
	/**
	 * Launches the dialog from any Context; the values travel as Intent extras read back in
	 * onCreate.
	 */
	public static void showDiffUpdateDialog(Context context, String newApkMd5, String patchUrl, 
			String remark, boolean forceUpdate) {
		Intent intent = new Intent(context, DiffUpdateDialogActivity.class);
		intent.putExtra(NEW_APK_MD5, newApkMd5);
		intent.putExtra(PATCH_URL, patchUrl);
		intent.putExtra(REMARK, remark);
		intent.putExtra(FORCE_UPDATE, forceUpdate);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		
		setContentView(layout("lnfusion_update_layout"));
		
		mTitleTxt = (TextView) findViewById(id("ln_fusion_diffupdate_title_txt"));
		mContentTxt = (TextView) findViewById(id("ln_fusion_diffupdate_content_txt"));
		mExitBtn = (Button) findViewById(id("ln_fusion_diffupdate_exit_btn"));
		mUpdateBtn = (Button) findViewById(id("ln_fusion_diffupdate_ok_btn"));
		mProgressBar = (ProgressBar) findViewById(id("ln_fusion_diffupdate_progressbar"));
		
		final String newApkMd5 = getIntent().getStringExtra(NEW_APK_MD5);
		final String patchUrl = getIntent().getStringExtra(PATCH_URL);
		String remark = getIntent().getStringExtra(REMARK);
		mForceUpdate = getIntent().getBooleanExtra(FORCE_UPDATE, false);

		// The remark view and progress bar start hidden; the remark shows only when a non-empty
		// remark was passed, and the bar only once update is tapped.
		mContentTxt.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		
		String title = string("lnfusion_update_notice");
		mTitleTxt.setText(title);
		
		if (!StringUtils.isEmpty(remark)) {
			mContentTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mContentTxt.setVisibility(View.VISIBLE);
			mContentTxt.setText(Html.fromHtml(remark));
		}
		// The title comes from a string resource, so this re-sets it as HTML with clickable links
		// whenever the resource text is non-empty.
		if (!StringUtils.isEmpty(title)) {
			mTitleTxt.setMovementMethod(LinkMovementMethod.getInstance());
			mTitleTxt.setText(Html.fromHtml(title));
		}

		mExitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mForceUpdate) {
					// On API levels above ECLAIR_MR1 the user is sent to the home screen and the
					// process then ends; older levels use ActivityManager.restartPackage instead.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
						System.exit(0);
					} else {
						ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						am.restartPackage(getPackageName());
					}
				} else {
					finish();
				}
			}
		});
		
		mUpdateBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mProgressBar.setVisibility(View.VISIBLE);
				
				// The same button starts and pauses: while a download is running, a tap cancels it
				// through hideUpdateProgress, and otherwise the label changes to pause and the
				// download begins.
				if(AppUpdateManager.getInstance().isDownloading()) {
					hideUpdateProgress();
				} else {
					mUpdateBtn.setText(string("lnfusion_update_pause"));
					// 下载并合并 
					AppUpdateManager.getInstance().downloadAndMerge(
							DiffUpdateDialogActivity.this, 
							patchUrl, newApkMd5, new ApkDownloadCallback() {
                                
                                @Override
                                public void onMergeSuccess(String newApkPath) {
                                	Message msg = new Message();
                                	msg.arg1 = MSG_MERGE_SUCC;
                                	msg.obj = newApkPath;
                                	mHandler.sendMessage(msg);
                                }
                                
                                @Override
                                public void onProgress(int progress) {
                                	LogUtil.i(TAG, "progress = " + progress);
                                	Message msg = new Message();
                                	msg.arg1 = MSG_UPDATE_PROGRESS;
                                	msg.arg2 = progress;
                                	mHandler.sendMessage(msg);
                                }
                                
                                @Override
                                public void onFailure(String errorMsg) {
                                	Message msg = new Message();
                                	msg.arg1 = MSG_DOWNLOAD_FAIL;
                                	msg.obj = errorMsg;
                                	mHandler.sendMessage(msg);
                                }

								@Override
								public void onDownloadSuccess() {
									Message msg = new Message();
									msg.arg1 = MSG_DOWNLOAD_SUCC;
									mHandler.sendMessage(msg);
								}
                            });
				}
			}
		});
		
	}
	
	@Override
	public void onBackPressed() {
		// With force update the back key does nothing, so the dialog can be left only through its
		// buttons.
		if(!mForceUpdate) {
			super.onBackPressed();
		}
	}
	
	/**
	 * 取消下载并恢复更新按钮文字
	 */
	private void hideUpdateProgress() {
		// Called both for a user pause and after a failed download, so both paths return the
		// button to its submit label.
		AppUpdateManager.getInstance().cancelDownload();
		mUpdateBtn.setText(string("lnfusion_update_submit"));
	}

}
