package com.telmebex.apihelper;

import com.telmebex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the server's JSON answers: "retval" is "ok" or an error code, "retinfo" holds the data and
 * "reterr" the error text. Missing keys and unparsable text read as "" or 0, never as null.
 */
public class JsonParserUtil {
	private static final String TAG = JsonParserUtil.class.getSimpleName();

	/**
	 * Returns null for null or malformed text.
	 */
	public static JSONObject getJsonObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Log.error(TAG, "not a json object: " + json);
			return null;
		}
	}

	public static String getResultValue(JSONObject jsonObject) {
		return getString(jsonObject, ApiConstant.KEY_RET_VAL);
	}

	/**
	 * The "retinfo" value as text, so an object comes back as its JSON string.
	 */
	public static String getResultInfo(JSONObject jsonObject) {
		return getString(jsonObject, ApiConstant.KEY_RET_INFO);
	}

	public static String getErrorInfo(JSONObject jsonObject) {
		return getString(jsonObject, ApiConstant.KEY_RET_ERR);
	}

	public static boolean isResponseOk(JSONObject jsonObject) {
		return "ok".equalsIgnoreCase(getResultValue(jsonObject));
	}

	public static String getString(JSONObject jsonObject, String key) {
		if (jsonObject == null || jsonObject.isNull(key)) {
			return "";
		}
		return jsonObject.optString(key, "");
	}

	public static int getInt(JSONObject jsonObject, String key) {
		if (jsonObject == null) {
			return 0;
		}
		return jsonObject.optInt(key, 0);
	}
}
