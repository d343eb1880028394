/*
 * Supplies the Resources and package name used to look up resource ids by name. It prefers a
 * patch's resources, fetched by reflection from a hotfix class, and falls back to the context's
 * own resources. The constructor also sets the locale of those Resources from
 * FusionSdkContext.language. getInstance builds the instance from the first context passed and
 * ignores later contexts. setResourceProxy puts the chosen Resources into an Activity's mResources
 * field and saves the previous value per context; resetResourceProxy restores that value and
 * removes the entry, so the two calls must be paired.
 */
package com.valrovan.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.valrovan.activity.BaseActivity;
import com.valrovan.sdk.common.FusionSdkContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourcesUtil {
	private static ResourcesUtil resourcesUtil;
	private Resources mThemeResources;
	private Context mContext;
	private String mPackageName;
	/**
	 * Holds strong references to each proxied context until resetResourceProxy removes its entry.
	 */
	Map<Context, Resources> mResourcesProxy = new HashMap<>();

	public static ResourcesUtil getInstance(Context context) {
		if (resourcesUtil == null) {
			resourcesUtil = new ResourcesUtil(context);
		}
		return resourcesUtil;
	}

	public ResourcesUtil(Context context) {
		mContext = context;
		try {
			Class cLnPatchContext = Class.forName("com.valrovan.hotfix.LnPatchContext");
			Method isPatchInstalled = cLnPatchContext.getDeclaredMethod("isPatchInstalled");
			Method getPatchResources = cLnPatchContext.getDeclaredMethod("getPatchResources");
			Method getPatchPackageName = cLnPatchContext.getDeclaredMethod("getPatchPackageName");
			isPatchInstalled.setAccessible(true);
			getPatchResources.setAccessible(true);
			getPatchPackageName.setAccessible(true);
			// A false result throws, so it reaches the same fallback as a missing class or method.
			boolean result = (Boolean) isPatchInstalled.invoke(null);
			if (result) {
				mThemeResources = (Resources) getPatchResources.invoke(null);
				mPackageName = (String) getPatchPackageName.invoke(null);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			if (mContext instanceof BaseActivity) {
				mThemeResources = ((BaseActivity) mContext).getOriginResources();
			} else {
				mThemeResources = mContext.getResources();
			}
			// In the fallback, the package name is the context's own, so ids resolve against the
			// app and not the patch.
			mPackageName = mContext.getPackageName();
		}
		// updateConfiguration changes this Resources object for every later lookup. For example,
		// language "tw" gives TRADITIONAL_CHINESE, and null or any unlisted value gives the device
		// default.
		Configuration c = mThemeResources.getConfiguration();
		if ("zh".equals(FusionSdkContext.language)) {
			c.locale = Locale.SIMPLIFIED_CHINESE;
		} else if ("tw".equals(FusionSdkContext.language)) {
			c.locale = Locale.TRADITIONAL_CHINESE;
		} else if ("en".equals(FusionSdkContext.language)) {
			c.locale = Locale.ENGLISH;
		} else {
			c.locale = Locale.getDefault();
		}
		mThemeResources.updateConfiguration(c, mThemeResources.getDisplayMetrics());
	}

	public int getId(String name) {
		// getIdentifier returns 0 when no resource of that name and type exists; the getters below
		// behave the same way.
		return mThemeResources.getIdentifier(name, "id", mPackageName);
	}

	public int getLayout(String name) {
		return mThemeResources.getIdentifier(name, "layout", mPackageName);
	}

	public int getDrawable(String name) {
		return mThemeResources.getIdentifier(name, "drawable", mPackageName);
	}

	public int getStyleable(String name) {
		return mThemeResources.getIdentifier(name, "styleable", mPackageName);
	}

	public int getDimen(String name) {
		return mThemeResources.getIdentifier(name, "dimen", mPackageName);
	}

	public int getAnim(String name) {
		return mThemeResources.getIdentifier(name, "anim", mPackageName);
	}

	public int getString(String name) {
		return mThemeResources.getIdentifier(name, "string", mPackageName);
	}

	public int getColor(String name) {
		return mThemeResources.getIdentifier(name, "color", mPackageName);
	}
	
	public int getStyle(String name) {
		return mThemeResources.getIdentifier(name, "style", mPackageName);
	}

	public Resources getResources() {
		return mThemeResources;
	}

	public void setResourceProxy(Context context) {
		// Saves the current Resources for any context, including ones that are not an Activity,
		// where no swap follows.
		mResourcesProxy.put(context, context.getResources());
		try {
			if (context instanceof Activity) {
				// findField walks superclasses because mResources is declared above the concrete
				// Activity class. Failures are only printed, which leaves the original Resources
				// in place.
				findField(context, "mResources").set(context, mThemeResources);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resetResourceProxy(Context context) {
		Resources saved = mResourcesProxy.remove(context);
		try {
			if (context instanceof Activity) {
				// Must follow setResourceProxy for the same context, whose entry is taken out of the
				// map above; otherwise the lookup yields null and mResources is set to null.
				findField(context, "mResources").set(context, saved);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private static Field findField(Object instance, String name) throws NoSuchFieldException {
        // Checks the runtime class first and then each superclass up to Object; the first class
        // that declares the field wins, and a miss at any level is ignored.
        for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(name);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                return field;
            } catch (NoSuchFieldException e) {
			}
        }
        // Thrown only after every class in the hierarchy has been checked.
        throw new NoSuchFieldException("Field " + name + " not found in " + instance.getClass());
    }
}
