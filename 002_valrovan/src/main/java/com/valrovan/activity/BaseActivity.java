/*
 * Base activity for the update dialogs: it removes the title bar, goes full screen, and lets
 * subclasses look up layouts, views, strings, styles and animations by name through ResourcesUtil.
 * getResources returns ResourcesUtil's resources, while getOriginResources and getAssets still use
 * the activity's own.
 */
package com.valrovan.activity;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.valrovan.sdk.util.ResourcesUtil;

public class BaseActivity extends Activity {

	private ResourcesUtil mResUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both window changes must come before setContentView, which subclasses call only after
		// super.onCreate returns.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		mResUtil = ResourcesUtil.getInstance(this);
	}

	@Override
	public Resources getResources() {
		// Reads through getInstance rather than mResUtil, so it does not depend on onCreate having
		// run.
		return ResourcesUtil.getInstance(this).getResources();
	}
	
	public Resources getOriginResources() {
		return super.getResources();
	}
	
	@Override
	public AssetManager getAssets() {
		return super.getResources().getAssets();
	}
	
	protected int id(String id) {
		return mResUtil.getId(id);
	}

	protected String string(String id) {
		return getString(mResUtil.getString(id));
	}

	protected int layout(String id) {
		return mResUtil.getLayout(id);
	}

	protected int style(String id) {
		return mResUtil.getStyle(id);
	}
	
	protected int anim(String id) {
		return mResUtil.getAnim(id);
	}
	
}
