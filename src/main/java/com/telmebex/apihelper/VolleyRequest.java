/*
 * Sends HTTP requests through a Volley queue and turns each outcome into a MyRequestCallBack call.
 * getAsString, getAsGson and the two postAsString overloads each build a request with a User-agent
 * header from NetworkUtil, attach the one shared retry policy and add the request to this
 * instance's queue. When a body arrives, JsonParserUtil decides whether the server reported
 * success. If it did, the data goes to onSuccess or parseGson; otherwise handleErrorInfo calls
 * onError. Transport failures, such as timeouts or HTTP error statuses, reach handleNetworkError,
 * which calls onFailure, and cancelRequest drops everything still queued.
 */
package com.telmebex.apihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.telmebex.apihelper.bean.User;
import com.telmebex.util.Log;
import com.telmebex.util.SdkUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class VolleyRequest implements IRequestHelper {

    private static final String TAG = VolleyRequest.class.getSimpleName();

    /**
     * The default socket timeout in milliseconds
     */
    private static final int MY_SOCKET_TIMEOUT_MS = 4 * 1000;

    /**
     * The default number of retries
     */
    private static final int MY_SOCKET_RETRIES = 0;

    private static final String GA_LABEL = "NetRequest";

    /**
     * Created once per instance in the constructor; every request from this object goes into it,
     * which is what lets cancelRequest reach them all.
     */
    private RequestQueue mRequestQueue;
    /**
     * Shared by every request, so changing it changes the timeout and retry count for all of them
     * at once.
     */
    private DefaultRetryPolicy mDefaultRetryPolicy;
    private long mStartRequestTime;

    public VolleyRequest(Context context) {
        new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                try {
                    httpsURLConnection.setHostnameVerifier(getHostnameVerifier());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        };
        // Volley.newRequestQueue builds and starts a queue with its default network stack and disk
        // cache; listener callbacks are delivered on the main thread.
        mRequestQueue = Volley.newRequestQueue(context);
        // A 4000 ms timeout with zero retries means each request is tried exactly once and fails
        // after about 4 s without a response; the backoff multiplier only scales the timeout
        // between retries, so it has no effect here.
        mDefaultRetryPolicy = new DefaultRetryPolicy(
                MY_SOCKET_TIMEOUT_MS,
                MY_SOCKET_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /**
     * GETs the URL and hands the raw response text to onSuccess when JsonParserUtil judges it ok;
     * an HTTP success whose JSON reports an error still ends in onError, not onSuccess.
     */
    @Override
    public void getAsString(final String url,
                            final MyRequestCallBack<String> callBack) {
        mStartRequestTime = System.currentTimeMillis();

        StringRequest jsObjRequest = new StringRequest(url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        statisticRequestTiming(url);
                        Log.debug(TAG, "getAsString() success: " + response);
                        JSONObject jsonObject = JsonParserUtil
                                .getJsonObject(response);
                        // The same isResponseOk check appears in every request method and is the
                        // only thing that separates the onSuccess path from the onError path.
                        if (JsonParserUtil.isResponseOk(jsonObject)) {
                            callBack.onSuccess(response);
                        } else {
                            handleErrorInfo(jsonObject, callBack);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleNetworkError(error, callBack);
            }
        }) {
            // Volley calls this when it sends the request; a fresh map is built on each call, so
            // headers cannot carry over between requests.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", NetworkUtil.getAppUA());
                headers.put("Charset", "utf-8");
                return headers;
            }
        };

        // Set the default retry policy
        jsObjRequest.setRetryPolicy(mDefaultRetryPolicy);

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * Works like getAsString, but on success it passes on only the part returned by
     * JsonParserUtil.getResultInfo, handing it to parseGson together with the target class.
     */
    @Override
    public void getAsGson(final String url, final Class clazz,
                          final MyRequestCallBack<?> callBack) {
        Log.debug(TAG, "Request url: " + url);
        mStartRequestTime = System.currentTimeMillis();

        StringRequest jsObjRequest = new StringRequest(url,
                new Response.Listener<String>() {

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResponse(String response) {
                        Log.debug(TAG, "getAsGson() success: " + response);
                        statisticRequestTiming(url);
                        JSONObject jsonObject = JsonParserUtil
                                .getJsonObject(response);
                        if (JsonParserUtil.isResponseOk(jsonObject)) {
                            String newResponse = JsonParserUtil
                                    .getResultInfo(jsonObject);
                            // TextUtils.isEmpty is true for both null and an empty string, so an
                            // ok response without result data calls onSuccess(null) instead of
                            // parsing; callbacks must accept null.
                            if (!TextUtils.isEmpty(newResponse))
                                callBack.parseGson(newResponse, clazz);
                            else callBack.onSuccess(null);
                        } else {
                            handleErrorInfo(jsonObject, callBack);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleNetworkError(error, callBack);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", NetworkUtil.getAppUA());
                headers.put("Charset", "utf-8");
                return headers;
            }
        };

        // Set the default retry policy
        jsObjRequest.setRetryPolicy(mDefaultRetryPolicy);

        mRequestQueue.add(jsObjRequest);
    }

    @Override
    public void getAsUserList(String url,
                              final MyRequestCallBack<List<User>> callBack) {

    }

    /**
     * Routes success and error exactly as getAsString does, but sends the request with the POST
     * method.
     */
    @Override
    public void postAsString(String url, final Map<String, String> params,
                             final MyRequestCallBack<String> callBack) {
        mStartRequestTime = System.currentTimeMillis();
        StringRequest jsObjRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.debug(TAG,
                        "postAsString() success: " + response);
                statisticRequestTiming(url);

                JSONObject jsonObject = JsonParserUtil
                        .getJsonObject(response);
                if (JsonParserUtil.isResponseOk(jsonObject)) {
                    callBack.onSuccess(response);
                } else {
                    handleErrorInfo(jsonObject, callBack);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleNetworkError(error, callBack);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", NetworkUtil.getAppUA());
                headers.put("Charset", "utf-8");
                return headers;
            }
        };

        // Set the default retry policy
        jsObjRequest.setRetryPolicy(mDefaultRetryPolicy);

        mRequestQueue.add(jsObjRequest);
    }

    /**
     * POSTs jsonObject as the JSON body, with any params appended to the URL as a query string.
     */
    @Override
    public void postAsString(String url,
                             final Map<String, String> params, JSONObject jsonObject,
                             final MyRequestCallBack<String> callBack) {
        // A null or empty map leaves the URL unchanged; otherwise NetworkUtil.getParams supplies
        // the suffix that is concatenated onto it.
        if (params != null && !params.isEmpty()) {
            url += NetworkUtil.getParams(params);
        }
        mStartRequestTime = System.currentTimeMillis();
        Log.debug(TAG, "Request post url: " + url);
        // url is reassigned above, so it is not effectively final and the anonymous listener
        // cannot capture it; this copy can be captured.
        final String finalUrl = url;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        statisticRequestTiming(finalUrl);
                        Log.debug(TAG,
                                "postAsString() success: " + response);
                        // Volley has already parsed the body into a JSONObject, so it is checked
                        // directly; onSuccess receives it re-serialized with toString, which may
                        // not match the raw body byte for byte.
                        if (JsonParserUtil.isResponseOk(response)) {
                            callBack.onSuccess(response.toString());
                        } else {
                            handleErrorInfo(response, callBack);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.error(TAG, "postAsString failed ", error);
                handleNetworkError(error, callBack);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }

            // Asks for and announces a JSON exchange in UTF-8 through the Accept and Content-Type
            // headers, alongside the shared User-agent.
            @Override
            public Map<String, String> getHeaders()
                    throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type",
                        "application/json; charset=UTF-8");
                headers.put("User-agent", NetworkUtil.getAppUA());
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return super.getBodyContentType();
            }
        };
        // Set the default retry policy
        jsObjRequest.setRetryPolicy(mDefaultRetryPolicy);
        mRequestQueue.add(jsObjRequest);
    }

    @Override
    public void postAsGson(String global_activity_url,
                           Map<String, String> param, Class clazz, MyRequestCallBack<?> callBack) {

    }

    @Override
    public void uploadFile(String globalPostNewsUrl,
                           final Map<String, String> param, final Bitmap bitmap,
                           final String key, final MyRequestCallBack<String> callBack) {
    }


    /**
     * Handles a response that arrived but was not ok: onError receives the result value that
     * JsonParserUtil.getResultValue extracts.
     */
    @Override
    public void handleErrorInfo(JSONObject jsonObject,
                                MyRequestCallBack callBack) {
        String result = JsonParserUtil.getResultValue(jsonObject);
        String errorInfo = JsonParserUtil.getErrorInfo(jsonObject);
        if (!errorInfo.isEmpty()) {
        }

        // onError is called unconditionally, so each not-ok response produces one error callback.
        callBack.onError(result);
        if (result.isEmpty()) {

        }
    }

    /**
     * The filter accepts every request, so all pending requests in this instance's queue are
     * cancelled; Volley delivers no response to a cancelled request, so their callbacks are not
     * called.
     */
    @Override
    public void cancelRequest() {
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {

            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Reached for transport-level failures; onFailure gets the VolleyError message, which can be
     * null because Throwable.getMessage may return null.
     */
    private void handleNetworkError(VolleyError error,
                                    MyRequestCallBack callBack) {
        callBack.onFailure(error.getMessage());
        if (error.networkResponse != null) {
            int result = error.networkResponse.statusCode;
            SdkUtil.noOpWithTag("request", "Network error status code: " + result);
        }
    }

    /**
     * Called from each success listener with the request URL, before the callback runs.
     */
    private void statisticRequestTiming(String url) {
        // TextUtils.isEmpty covers null as well, so a null or empty URL returns here before any
        // string work.
        if (TextUtils.isEmpty(url)) {
            SdkUtil.noOpWithTag(TAG, "Url is null, " + url);
            return;
        }

        // Last path segment before the query string
        int queryStart = url.indexOf("?");
        if (queryStart < 0) {
            queryStart = url.length();
        }
        String requestType = url.substring(url.lastIndexOf("/", queryStart) + 1, queryStart);
    }

    private HostnameVerifier getHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify("api.streaming.example", session);
            }
        };
    }
}
