/*
 * Holds the Resources and package name used to look up resource ids by name. The constructor first
 * tries, by reflection, to take them from an installed hot-fix patch, falls back to the context's
 * own, and then sets their locale from ValroVanContext.language. Each getter calls getIdentifier
 * with one resource type against that package. setResourceProxy and resetResourceProxy swap an
 * Activity's mResources field to these Resources and back, keyed by context, and are meant to be
 * called in pairs.
 */
package com.valrovan.official.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.valrovan.official.activity.BaseActivity;
import com.valrovan.official.common.ValroVanContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ResourcesUtil {

	/**
	 * Holds each context's Resources from before the swap; an entry stays until resetResourceProxy
	 * removes it.
	 */
	Map<Context, Resources> mResourcesProxy = new HashMap<Context, Resources>();
	private Context mContext ;
	private static ResourcesUtil resourcesUtil;
	private Resources mThemeResources;
	private String mPackageName;

	/**
	 * The context from the first call fixes the instance; later contexts are ignored.
	 */
	public static ResourcesUtil getInstance(Context context){
		if(resourcesUtil == null){
			resourcesUtil = new ResourcesUtil(context);
		}
		return resourcesUtil;
	}
	
	public ResourcesUtil(Context context){
		mContext = context;
		try{
			// A missing class or method, a failed invoke, or a patch that is not installed (the
			// thrown Exception) all end in the fallback below.
			Class<?> clazz = Class.forName("com.valrovan.hotfix.LnPatchContext");
			Method isPatchInstalledMethod = clazz.getDeclaredMethod("isPatchInstalled");
			Method getPatchResourcesMethod = clazz.getDeclaredMethod("getPatchResources");
			Method getPatchPackageNameMethod = clazz.getDeclaredMethod("getPatchPackageName");
			isPatchInstalledMethod.setAccessible(true);
			getPatchResourcesMethod.setAccessible(true);
			getPatchPackageNameMethod.setAccessible(true);
			// The patch methods are static, so they are invoked with a null receiver.
			boolean isPatchInstalled = (Boolean) isPatchInstalledMethod.invoke(null);
			if(isPatchInstalled){
				mThemeResources = (Resources) getPatchResourcesMethod.invoke(null);
				mPackageName = (String) getPatchPackageNameMethod.invoke(null);
			}else throw new Exception();
		}catch(Exception e){
			if(mContext instanceof BaseActivity)
				mThemeResources = ((BaseActivity)mContext).getOriginResources();
			else
				mThemeResources = mContext.getResources();
			mPackageName = mContext.getPackageName();
		}

		//设置当前语言
		Configuration configuration=mThemeResources.getConfiguration();
		// The language is read only once here, so changing ValroVanContext.language after the
		// instance exists has no effect on it.
		if("zh".equals(ValroVanContext.language))
			configuration.locale = Locale.SIMPLIFIED_CHINESE;
		else if("tw".equals(ValroVanContext.language))
			configuration.locale = Locale.TRADITIONAL_CHINESE;
		else if("en".equals(ValroVanContext.language))
			configuration.locale = Locale.ENGLISH;
		else
			configuration.locale = Locale.getDefault();   //返回虚拟机默认的Locale
		// Updates the chosen Resources in place, so every lookup through this instance and every
		// Activity swapped to it uses this locale.
		mThemeResources.updateConfiguration(configuration,mThemeResources.getDisplayMetrics());
	}
	
	public int getId(String name){
		// getIdentifier returns 0 when nothing matches; for example, getLayout("x") gives 0 if the
		// package has no layout named x.
		return mThemeResources.getIdentifier(name, "id", mPackageName);
	}
	
	public int getLayout(String name){
		return mThemeResources.getIdentifier(name, "layout", mPackageName);
	}
	
	public int getDrawable(String name){
		return mThemeResources.getIdentifier(name, "drawable", mPackageName);
	}
	
	public int getStyleable(String name){
		return mThemeResources.getIdentifier(name, "styleable", mPackageName);
	}
	
	public int getDimen(String name){
		return mThemeResources.getIdentifier(name, "dimen", mPackageName);
	}
	
	public int getAnim(String name){
		return mThemeResources.getIdentifier(name, "anim", mPackageName);
	}

	public int getString(String name){
		return mThemeResources.getIdentifier(name, "string", mPackageName);
	}
	public int getColor(String name){
		return mThemeResources.getIdentifier(name, "color", mPackageName);
	}
	public int getStyle(String name){
		return mThemeResources.getIdentifier(name, "style", mPackageName);
	}

	public Resources getResources(){
		return mThemeResources;
	}

	/**
	 * 用合并后的Resource替换原有的Resource
	 * 
	 * @param context
	 */
	public void setResourceProxy(Context context) {
		// Any context is recorded in the map, but only an Activity has its field replaced.
		mResourcesProxy.put(context, context.getResources());
		try {
			if(context instanceof  Activity) {
				findField(context, "mResources").set(context, mThemeResources);
			}
		} catch (Exception e) {
			// On a reflection failure the error is only printed and the Activity keeps its own
			// Resources.
			e.printStackTrace();
		}
	}

	/**
	 * 恢复替换前的原有Resource
	 *
	 * @param context
	 */
	public void resetResourceProxy(Context context) {
		// The entry is removed even for a non-Activity context, so the map never keeps it after a
		// reset.
		Resources saved = mResourcesProxy.remove(context);
		try {
			if(context instanceof  Activity) {
				// Restores the value saved by setResourceProxy for the same context, which is
				// forgotten above. Without that earlier call, the map yields null, which is written back.
				findField(context, "mResources").set(context, saved);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Field findField(Object instance, String name)
			throws NoSuchFieldException {
		// Walks up from the runtime class through its superclasses, so a field declared in a
		// framework base class is found; the first match wins.
		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
				.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(name);
				if (!field.isAccessible()) {
					// Makes a private field writable for the set calls above.
					field.setAccessible(true);
				}
				return field;
			} catch (NoSuchFieldException e) {
				// ignore and search next
			}
		}
		// Thrown only after the walk passes Object without a match; both callers catch it.
		throw new NoSuchFieldException("Field " + name + " not found in "
				+ instance.getClass());
	}

}
