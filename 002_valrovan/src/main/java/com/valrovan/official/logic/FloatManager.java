/*
 * Adds a small icon to the left edge of an Activity window, centred vertically, and removes it
 * again. Each Activity gets its own manager from a static map, and that manager keeps the one icon
 * it added. showFloat and removeFloat touch views, so they are meant for the UI thread.
 * removeFloat resets the manager so that showFloat can add the icon again.
 */
package com.valrovan.official.logic;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrovan.official.util.ResourcesUtil;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 悬浮图标：登录后显示在Activity窗口（decor view）的左侧，每个Activity一个
 */
public class FloatManager {

    /**
     * 图标View的tag
     */
    public static final String FLOAT_TAG = "ln4_float_icon";

    /**
     * Icon edge length in density-independent pixels, converted to pixels in showFloat.
     */
    private static final int SIZE_DP = 40;

    /**
     * Keyed by Activity so that every screen has its own manager; getInstance is synchronized
     * because the map is not.
     */
    private static final Map<Activity, FloatManager> INSTANCES = new WeakHashMap<>();

    private final Activity mActivity;
    private ImageView mFloatView;

    private FloatManager(Activity activity) {
        mActivity = activity;
    }

    public static synchronized FloatManager getInstance(Activity activity) {
        FloatManager manager = INSTANCES.get(activity);
        if (manager == null) {
            manager = new FloatManager(activity);
            INSTANCES.put(activity, manager);
        }
        return manager;
    }

    public void showFloat() {
        // A second showFloat call adds no duplicate icon, and a finishing Activity gets none.
        if (mFloatView != null || mActivity == null || mActivity.isFinishing()) {
            return;
        }
        mFloatView = new ImageView(mActivity);
        mFloatView.setTag(FLOAT_TAG);
        mFloatView.setImageResource(ResourcesUtil.getInstance(mActivity).getDrawable("ln4_float_icon"));
        // Example: at density 2.0, 40 dp becomes 80 px; at 1.5 it becomes 60 px. The cast
        // truncates toward zero.
        int size = (int) (SIZE_DP * mActivity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        ((ViewGroup) mActivity.getWindow().getDecorView()).addView(mFloatView, params);
    }

    public void removeFloat() {
        if (mFloatView != null) {
            // The parent can be null if the window already dropped the view. mFloatView is cleared
            // either way, so the next showFloat builds a fresh icon.
            ViewGroup parent = (ViewGroup) mFloatView.getParent();
            if (parent != null) {
                parent.removeView(mFloatView);
            }
            mFloatView = null;
        }
    }
}
