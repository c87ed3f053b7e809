/*
 * Builds the query parameters for each SDK server call and passes them to the shared RequestUtil,
 * which runs the request and delivers the result through a MyRequestCallBack, either as a String
 * or parsed by Gson into a bean class. Signed API calls add a nonce from
 * NetworkUtil.getRandomString(16), then a signature computed from the parameters gathered so far
 * together with the app secret, so the signature step stays last. Upload calls go to a
 * caller-supplied url without signing. Statistics calls go to STATISTICS_HOST with an
 * insertion-ordered parameter map. The single ApiHelper and its RequestUtil are held in static
 * fields.
 */
package com.telmebex.apihelper;

import android.content.Context;
import android.text.TextUtils;

import com.telmebex.apihelper.bean.LiveInfoEntity;
import com.telmebex.apihelper.bean.PublishInfoEntity;
import com.telmebex.apihelper.bean.UploadInfoEntity;
import com.telmebex.apihelper.bean.User;
import com.telmebex.apihelper.bean.VideoEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ApiHelper {

	@SuppressWarnings("unused")
	private static final String TAG = ApiConstant.class.getSimpleName();
	/**
	 * Created lazily by getInstance; later calls return this instance whatever Context they pass.
	 */
	private static ApiHelper mInstance;
	/**
	 * Static but assigned in the constructor, so it is null until getInstance has run once, and
	 * cancelRequest and every request method rely on it.
	 */
	private static RequestUtil sRequestUtil;
	private final Context mContext;

	private ApiHelper(Context context) {
		// getApplicationContext means the instance keeps the long-lived application context rather
		// than the Activity or Service passed in.
		mContext = context.getApplicationContext();
		sRequestUtil = RequestUtil.getInstance(context);
	}

	/**
	 * Only the first call's context builds the instance and its RequestUtil; the argument on later
	 * calls is ignored.
	 */
	public static ApiHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ApiHelper(context);
		}
		return mInstance;
	}

	/**
	 * 取消访问请求
	 */
	public void cancelRequest() {
		// Delegates to the shared RequestUtil, which decides what is cancelled for requests
		// started through any method here.
		sRequestUtil.cancelRequest();
	}

	////////////////////// 以下为公开API接口 ///////////////////////////////////////
	////// 给SDK使用 /////////////////////////////////////////////


	/**
	 * 1.1 获取短信验证码
	 * 
	 * @param type
	 *            0为注册,1为重置密码，2为绑定新浪微博
	 */
	public void sdkSmsSend(final String app_key_id,
			final String app_secret, final String phone, final int type,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// The prefix is read fresh on each call from the mutable VALUE_COUNTRY_CODE.
		params.put("phone", ApiConstant.VALUE_COUNTRY_CODE+phone);
		params.put("type", type + "");
		// A new nonce is drawn on every call and placed in the map before signing.
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		// Computed from the map as filled up to this point and the secret. app_secret itself is
		// never put in the map, so it is not sent as a parameter, and anything put after this line
		// was not in the map when the signature was computed.
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		// The callback is String-typed, so it receives the response without the bean parsing that
		// getAsGson calls apply.
		sRequestUtil.getAsString(ApiConstant.SMS_SEND, params,
				callback);
	}

	/**
	 * 1.2 验证手机短信验证码
	 * 
	 * @param auth_type
	 *            phone表示验证手机
	 * 
	 */
	
	public void sdkSmsVerify(final String app_key_id,
			final String app_secret, final String sms_id,
			final String sms_code, String auth_type,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		params.put("sms_id", sms_id);
		params.put("sms_code", sms_code);
		// Sent under the key "authtype", without an underscore, and covered by the signature under
		// that key.
		params.put("authtype", auth_type);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsString(ApiConstant.SMS_VERIFY, params,
				callback);
	}

	/**
	 * 2.1 用户注册
	 * 
	 */
	
	public void sdkRegister(final String app_key_id,
			final String app_secret, final String phone,
			final String nickname,
			MyRequestCallBack<User> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// The prefixed phone number is sent as "token", not as "phone" as in sdkSmsSend.
		params.put("token", ApiConstant.VALUE_COUNTRY_CODE + phone);
		params.put("nickname", nickname);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		// getAsGson parses the response into the given class, here User, before the callback
		// receives it.
		sRequestUtil.getAsGson(ApiConstant.USER_REGISTER, params,
				User.class, callback);
	}

	/**
	 * 2.2 用户登录
	 * 
	 */
	public void sdkUserLogin(final String appKeyId, final String appSecret,
			final String phone, final String user_id,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", appKeyId);
		params.put("token", ApiConstant.VALUE_COUNTRY_CODE + phone);
		params.put("user_id", user_id);

		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, appSecret));
		sRequestUtil.getAsString(ApiConstant.USER_LOGIN, params,callback);
	}
	/**
	 * 2.6 退出登录
	 * 
	 */
	
	public void sdkUserLogout(final String app_key_id,
			final String app_secret, final String session_id,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// The session goes under the VALUE_SESSION_ID key, "sessionid".
		params.put(ApiConstant.VALUE_SESSION_ID, session_id);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsString(ApiConstant.USER_LOGOUT, params,
				callback);
	}

	/**
	 * 5.2 观看直播开始时调用
	 * 
	 */
	
	public void sdkWatchStart(final String session_id,
			final String app_key_id, final String app_secret,
			final String vid, MyRequestCallBack<VideoEntity> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		// TextUtils.isEmpty is true for both null and "", so with no session the key is left out
		// entirely and the request is signed without it.
		if (!TextUtils.isEmpty(session_id)) {
			params.put(ApiConstant.VALUE_SESSION_ID, session_id);
		}
		params.put("app_key_id", app_key_id);
		params.put("vid", vid);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsGson(ApiConstant.WATCH_START, params,VideoEntity.class, callback);
	}

	/**
	 * 5.3 观看直播中途或结束时调用
	 * 
	 */
	
	public void sdkWatchStop(final String session_id,
			final String app_key_id, final String app_secret,
			final String vid, int watchid, MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		// Same optional-session rule as sdkWatchStart.
		if (!TextUtils.isEmpty(session_id)) {
			params.put(ApiConstant.VALUE_SESSION_ID, session_id);
		}
		params.put("app_key_id", app_key_id);
		params.put("vid", vid);
		// The int watchid is sent as decimal text, for example 42 becomes "42".
		params.put("watchid", watchid + "");
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsString(ApiConstant.WATCH_STOP, params,
				callback);
	}

	/**
	 * 6.2 直播开始时调用
	 * 
	 */
	
	public void sdkLiveStart(final String session_id,
			final String app_key_id, final String app_secret,
			final String title, final boolean mode,
			MyRequestCallBack<LiveInfoEntity> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// The session is put even when it is null or empty, unlike in the watch calls, using a
		// literal that equals VALUE_SESSION_ID.
		params.put("sessionid", session_id);
		params.put("title", title);
		// The boolean is encoded as "1" for true and "0" for false.
		params.put("mode", mode ? "1" : "0");
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsGson(ApiConstant.LIVE_START, params,
				LiveInfoEntity.class, callback);
	}

	/**
	 * 6.3 直播中途或结束时调用
	 * 
	 */
	
	public void sdkLiveStop(final String session_id,
			final String app_key_id, final String app_secret,
			final String vid, MyRequestCallBack<VideoEntity> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		params.put(ApiConstant.VALUE_SESSION_ID, session_id);
		params.put("vid", vid);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsGson(ApiConstant.LIVE_STOP, params,VideoEntity.class, callback);
	}

	/**
	 * 7.1 获取上传服务器
	 * 
	 */
	public void sdkGetUploadUrl(final String app_key_id,
			final String app_secret, final String user_id,
			MyRequestCallBack<UploadInfoEntity> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// Identifies the user by user_id rather than by a session.
		params.put("user_id", user_id);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsGson(ApiConstant.GET_UPLOAD_URL, params,
				UploadInfoEntity.class, callback);
	}

	/**
	 * 7.2 获取发布状态
	 * 
	 */
	public void sdkGetUploadStatus(final String app_key_id,
			final String app_secret, final String task_id,
			MyRequestCallBack<PublishInfoEntity> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key_id", app_key_id);
		// task_id is sent under "taskid", the same name as ApiConstant.KEY_TASK_ID.
		params.put("taskid", task_id);
		params.put("app_nonce", NetworkUtil.getRandomString(16));
		params.put("app_signature",
				NetworkUtil.getAppSignature(params, app_secret));
		sRequestUtil.getAsGson(ApiConstant.GET_PUBLISH_STATUS, params,
				PublishInfoEntity.class, callback);
	}
	
	////////////////////// 以下为公开API接口 ///////////////////////////////////////
	////// 给SDK使用中，视频上传接口 /////////////////////////////////////////////

	/**
	 * 7.3 上传开始
	 * 
	 */
	public void uploadInit(final String url, final String sid,
			final long flieSize, final String flieType,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		// No app_key_id, nonce or signature: this request carries only the action, sid and file
		// details.
		params.put("action", ApiConstant.UPLOAD_ACTION_INIT);
		params.put("sid", sid);
		params.put("filesize", flieSize + "");
		// The filename parameter is filled from the flieType argument.
		params.put("filename", flieType);
		// A "?" is appended to url before the query string, so url is passed without one; a url
		// that already ends in "?" would get a second.
		sRequestUtil.getAsString(url + "?", params,callback);
	}

	/**
	 * 7.5 上传完毕
	 * 
	 */
	public void uploadComplete(final String url, final String sid,
			final String hash, MyRequestCallBack<String> callback) {
		// 构建请求参数
		HashMap<String, String> params = new HashMap<String, String>();
		// Uses the same sid as uploadInit and sends the complete action with the caller's hash as
		// given.
		params.put("action", ApiConstant.UPLOAD_ACTION_COMPLETE);
		params.put("sid", sid);
		params.put("hash", hash);
		sRequestUtil.getAsString(url + "?", params,
				callback);
	}

	/**
	 * 5.1 统计接口
	 * 
	 */
	public void reportInitInfo(final String action, final String uuid,
			final String appkey, MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		// LinkedHashMap keeps insertion order, so these parameters iterate exactly as written,
		// from "from" through "appkey"; the signed calls use HashMap, whose iteration order is
		// unspecified.
		params.put("from", "android");
		// The session is always empty for init reports.
		params.put("session", "");
		// A wall-clock timestamp in milliseconds since the epoch at the moment of the call, sent
		// as text.
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "init");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}

	public void reportLiveMsg(final String uuid, final String appkey,
			final String session, final String action, final String vid,
			final String ostype, final String puburl,
			final String frontcamres, final String backcamres,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("from", "android");
		params.put("session", session);
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "live");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		params.put("vid", vid);
		// The "ostype" key is fixed to "android"; the method's ostype argument is what fills
		// "osver" on the next line.
		params.put("ostype", "android");
		params.put("osver", ostype);
		params.put("puburl", puburl);
		params.put("frontcamres", frontcamres);
		params.put("backcamres", backcamres);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}

	/**
	 * Sends the same keys in the same order as reportLiveStop; the two differ only in their names.
	 */
	public void reportError(final String uuid, final String appkey,
			final String session, final String action, final String vid,
			final String reason, MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("from", "android");
		params.put("session", session);
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "live");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		params.put("vid", vid);
		params.put("reason", reason);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}

	public void reportLiveStop(final String uuid, final String appkey,
			final String session, final String action, final String vid,
			final String reason, MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("from", "android");
		params.put("session", session);
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "live");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		params.put("vid", vid);
		params.put("reason", reason);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}

	/**
	 * Uses module "watch" and adds "playbacktype" after the OS fields, with ostype handled as in
	 * reportLiveMsg.
	 */
	public void reportWatchStart(final String uuid, final String appkey,
			final String session, final String action, final String vid,
			final String ostype, final String playbackType,
			MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("from", "android");
		params.put("session", session);
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "watch");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		params.put("vid", vid);
		params.put("ostype", "android");
		params.put("osver", ostype);
		params.put("playbacktype", playbackType);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}

	/**
	 * Same keys as reportError, but with module "watch" instead of "live".
	 */
	public void reportWatchStop(final String uuid, final String appkey,
			final String session, final String action, final String vid,
			final String reason, MyRequestCallBack<String> callback) {
		// 构建请求参数
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("from", "android");
		params.put("session", session);
		params.put("pts", System.currentTimeMillis() + "");
		params.put("module", "watch");
		params.put("action", action);
		params.put("uuid", uuid);
		params.put("appkey", appkey);
		params.put("vid", vid);
		params.put("reason", reason);
		sRequestUtil.getAsString(ApiConstant.STATISTICS_HOST, params,
				callback);
	}
}
