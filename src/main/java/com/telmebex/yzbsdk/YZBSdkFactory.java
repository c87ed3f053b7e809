/*
 * Keeps one process-wide map from names to YZBSdk objects so different parts of an app can share
 * an SDK by name. getYZBSdkInstance creates and stores one on first use of a name, while getYZBSdk
 * only looks one up and returns null for unknown names.
 */
package com.telmebex.yzbsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class YZBSdkFactory {
	private static YZBSdkFactory instance = null;
	private Map<String, YZBSdk> mSdkMap;
	
	private YZBSdkFactory(){
		mSdkMap = new HashMap<String, YZBSdk>();
	}
	
	public static YZBSdkFactory getInstance(){
		if(instance == null)
			instance = new YZBSdkFactory();
		return instance;
	}
	
	public static void destroyInstance(){
		if(instance != null){
			instance = null;
		}
	}
	
	public YZBSdk getYZBSdk(String name) {
		YZBSdk sdk = null;
		if(mSdkMap.containsKey(name))
			sdk = mSdkMap.get(name);
		return sdk;
	}
	
	/**
	 * The context is used only when a new SDK is created; an existing entry keeps the context it
	 * was made with.
	 */
	public YZBSdk getYZBSdkInstance(Context context, String name){
		YZBSdk sdk = null;
		Set<String> set = mSdkMap.keySet();
		Iterator<String> iter = set.iterator();
		while(iter.hasNext()){
			String str = iter.next();
			if(str.equals(name)){	
				return mSdkMap.get(str);
			}
		}
		sdk = new YZBSdk(context);
		mSdkMap.put(name, sdk);
		return sdk;
	}
	
}
