package com.telmebex.apihelper;

import android.content.Context;
import android.text.TextUtils;

import com.telmebex.apihelper.bean.User;
import com.telmebex.util.SdkUtil;
import com.telmebex.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @see VolleyRequest
 */
public class RequestUtil {
    private static final String TAG = RequestUtil.class.getSimpleName();
    private static RequestUtil mInstance;
    private static IRequestHelper sRequestHelper;

    private RequestUtil(final Context context) {
        sRequestHelper = new VolleyRequest(context);
    }

    /**
     * @param context
     *            application context
     * @return RequestUtil instance
     */
    public static RequestUtil getInstance(final Context context) {
        // Only the first call creates the instance, so the helper is built from that call's
        // context and contexts passed later are ignored.
        if (mInstance == null) {
            mInstance = new RequestUtil(context);
        }
        return mInstance;
    }

    /**
     * Cancel all request
     */
    public void cancelRequest() {
        Log.debug(TAG, "cancelRequest(), cancel all request");
        sRequestHelper.cancelRequest();
    }

    /**
     * Get as String
     * 
     * @param url
     *            , url string
     * @param params
     *            , params key-values
     * @param callback
     *            , request callback
     */
    public void getAsString(String url, final Map<String, String> params,
            final MyRequestCallBack<String> callback) {
        // A null or empty map leaves the url unchanged; otherwise whatever NetworkUtil.getParams
        // returns is appended as-is.
        if (params != null && !params.isEmpty()) {
            url = url + NetworkUtil.getParams(params);
        }
        sRequestHelper.getAsString(url, callback);
    }

    /**
     * Get as gson
     * 
     * @param url
     *            , url string
     * @param params
     *            , params key-values
     * @param clazz
     *            , Response type
     * @param callback
     *            , request callback
     */
    public void getAsGson(String url, final Map<String, String> params,
            Class clazz, final MyRequestCallBack<?> callback) {
        if (params != null && !params.isEmpty()) {
            url = url + NetworkUtil.getParams(params);
        }
        sRequestHelper.getAsGson(url, clazz, callback);
    }

    /**
     * Get users info list
     */
    public void getAsUserList(String url, Map<String, String> params,
            final MyRequestCallBack<List<User>> callback) {
        if (params != null && !params.isEmpty()) {
            url = url + NetworkUtil.getParams(params);
        }
        sRequestHelper.getAsUserList(url, callback);
    }

    /**
     * Post as gson
     * 
     * @param url
     *            , url string
     * @param params
     *            , params key-values
     * @param clazz
     *            , Response type
     * @param callback
     *            , request callback
     */
    public void postAsGson(final String url, final Map<String, String> params,
            Class clazz, final MyRequestCallBack<?> callback) {
        sRequestHelper.postAsGson(url, params, clazz, callback);
    }

    /**
     * post as string
     */
    public void postAsString(final String url, final Map<String, String> params,
            final MyRequestCallBack<String> callback) {
        sRequestHelper.postAsString(url, params, callback);

    }

    /**
     * post as string
     */
    public void postAsString(final String url, JSONObject jsonObject,
            final Map<String, String> params,
            final MyRequestCallBack<String> callback) {
        // The helper takes params before jsonObject, the reverse of this method's own parameter
        // order.
        sRequestHelper.postAsString(url, params, jsonObject, callback);
    }

    private void statisticRequestEvent(final String url) {
        // A null or empty url is only logged and sends no event.
        if (TextUtils.isEmpty(url)) {
            SdkUtil.noOpWithTag(TAG, "Url is null, " + url);
        } else {
            // Event name is the last path segment, without the query string
            int end = url.indexOf("?");
            // Without '?', the name runs to the end of the url.
            if (end < 0) {
                end = url.length();
            }
            SdkUtil.noOp(url.substring(url.lastIndexOf("/") + 1, end));
        }
    }
}
