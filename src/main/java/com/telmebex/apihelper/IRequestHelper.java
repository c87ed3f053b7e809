/*
 * Declares the HTTP operations behind the SDK's API calls: GET and POST forms that hand the answer
 * to a MyRequestCallBack as a string, a Gson-parsed object of a given class or a user list, a
 * bitmap upload under a form key, turning an error answer into a callback, and cancelling pending
 * requests.
 */
package com.telmebex.apihelper;

import android.graphics.Bitmap;

import com.telmebex.apihelper.bean.User;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The HTTP requests RequestUtil sends; VolleyRequest implements them.
 */
public interface IRequestHelper {
	void getAsString(String url, MyRequestCallBack<String> callBack);

	/**
	 * clazz is raw, so nothing ties it to the callback's type parameter;
	 * MyRequestCallBack.parseGson casts the parsed object.
	 */
	void getAsGson(String url, Class clazz, MyRequestCallBack<?> callBack);

	void getAsUserList(String url, MyRequestCallBack<List<User>> callBack);

	void postAsString(String url, Map<String, String> params, MyRequestCallBack<String> callBack);

	void postAsString(String url, Map<String, String> params, JSONObject jsonObject,
			MyRequestCallBack<String> callBack);

	void postAsGson(String url, Map<String, String> params, Class clazz,
			MyRequestCallBack<?> callBack);

	void uploadFile(String url, Map<String, String> params, Bitmap bitmap, String key,
			MyRequestCallBack<String> callBack);

	void handleErrorInfo(JSONObject jsonObject, MyRequestCallBack callBack);

	void cancelRequest();
}
