package com.telmebex.apihelper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telmebex.util.Log;

/**
 * Result of one request: onSuccess with the answer, onError with the server's error code and
 * onFailure with the transport error.
 */
public abstract class MyRequestCallBack<T> {
	private static final String TAG = MyRequestCallBack.class.getSimpleName();

	public abstract void onSuccess(T t);

	public abstract void onFailure(String error);

	public void onError(String error) {
		Log.warn(TAG, "server error: " + error);
	}

	/**
	 * Parses json into clazz and hands it to onSuccess; text that does not fit the class gives
	 * onError(E_PARSE_GSON).
	 */
	@SuppressWarnings("unchecked")
	public void parseGson(String json, Class clazz) {
		T t;
		try {
			t = (T) new Gson().fromJson(json, clazz);
		} catch (JsonParseException e) {
			onError(ApiConstant.E_PARSE_GSON);
			return;
		}
		onSuccess(t);
	}
}
