/*
 * Wraps a live streaming controller and a video player behind one object, and adds account calls
 * (login, logout, SMS, register) and usage reports sent through ApiHelper. Callers register app
 * keys with registerApp, then call initStreamer and/or initPlayer before the view setters,
 * lifecycle hooks and live or watch calls; each of those skips its work when its controller is
 * missing. Events from the controllers and results of network requests are turned into IYZBSdk
 * info and error codes and passed to the two optional listeners. Session id, video id, UUID and
 * app key are kept in fields and attached to every report.
 */
package com.telmebex.yzbsdk;

import android.content.Context;
import android.text.TextUtils;

import com.telmebex.apihelper.ApiConstant;
import com.telmebex.apihelper.ApiHelper;
import com.telmebex.apihelper.JsonParserUtil;
import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.apihelper.bean.User;
import com.telmebex.util.Log;
import com.telmebex.util.PrefsCache;

import java.util.UUID;

import org.json.JSONObject;

public class YZBSdk {
	private final static String TAG = "YZBSdk";
	/**
	 * Install identifier from getUUID, set by registerApp and sent with live, watch and error
	 * reports.
	 */
	private String mUUID;
	private Context mContext;
	private String mAppKeyId;
	private String mAppKeySecret;
	private IYZBSdk.OnInfoListener mOnInfoListener;
	private IYZBSdk.OnErrorListener mOnErrorListener;
	//live streaming
	private LiveStreamController mStreamer;
	/**
	 * Kept so liveStart can require a non-empty title even though the streamer is handed its own
	 * copy.
	 */
	private String mTitle;
	/**
	 * Video id taken from the streamer when streaming succeeds; later stop and error reports reuse
	 * it.
	 */
	private String mVid;
	//watching live streaming online
	private VodPlayerController mPlayer;
	
	/**
	 * Last session id seen: overwritten by login, register and every live or watch start and stop
	 * call, and read by the report methods.
	 */
	private String mSession;
	/**
	 * Set only by a successful register; it stays null after a login.
	 */
	private String mUserId;
	
	/**
	 * Result sink for the account calls: onSuccess gets the parsed value, onError a server error
	 * string such as E_USER_EXISTS, and onFailure is the path callers pair with
	 * SDK_ERROR_NET_REQUEST_FAILED.
	 */
	public abstract static class ApiRequestCallBack<T> {
        public abstract void onSuccess(T t);
        public abstract void onError(String err);
        public abstract void onFailure(String err);
    }
	
	public YZBSdk(Context context) {
		mContext = context;
	}
	
	/**
	 * Register and init app with key id and key secret
	 * 
	 * @param keyId
	 * @param keySecret
	 */
	public void registerApp(String keyId, String keySecret) {
		mAppKeyId = keyId;
		mAppKeySecret = keySecret;
		// mAppKeyId is assigned above first because a first-run UUID triggers a newuser report
		// that carries it; the registerapp report then follows on every call.
		mUUID = getUUID();
		reportInitInfo("registerapp", mUUID, mAppKeyId);
	}
	
	/**
	 * Set a callback which is invoked when the SDK info has been
     * generated during playing online or streaming.
	 * @param l
	 */
	public void setOnInfoListener(IYZBSdk.OnInfoListener l) {
		mOnInfoListener = l;
	}
	
	/**
	 * Setting a callback which is invoked when error occurred when streaming
     * or playing
	 * @param l
	 */
	public void setOnErrorListener(IYZBSdk.OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/**
	 * This method must be invoked before others live stream operation activity
	 */
	public void initStreamer() {
		// Each call builds a new controller in place of any earlier one; the shared listeners
		// declared below turn its state and error codes into IYZBSdk codes.
		mStreamer = new LiveStreamController();
		mStreamer.setContext(mContext);
		mStreamer.setErrorListener(mStreamerErrorListener);
		mStreamer.setStateListener(mStreamerInfoListener);
	}
	
	/**
	 * This method must be invoked before others play online activity 
	 */
	public void initPlayer() {
		// Each call builds a new player; prepared and completion events are wired inline, while
		// info and error events go through the shared mapping listeners declared further down.
		mPlayer = new VodPlayerController();
		mPlayer.setContext(mContext);
		mPlayer.setPreparedListener(new PlayerConstants.PreparedListener() {
			@Override
			public boolean onPrepared() {
				notifyInfo(IYZBSdk.PLAYER_INFO_PREPARED);
				return true;
			}
		});
		mPlayer.setCompletionListener(new PlayerConstants.CompletionListener() {
			@Override
			public boolean onCompletion() {
				notifyInfo(IYZBSdk.PLAYER_INFO_COMPLETE);
				return true;
			}
		});
		mPlayer.setInfoListener(mPlayerInfoListener);
		mPlayer.setErrorListener(mPlayerErrorListener);
	}
	
	/**
	 * set local view to show front or rear video
	 * @param cameraPreview
	 */
	public void setCameraPreview(YZBCameraPreview cameraPreview) {
		// Calling this before initStreamer only logs a warning, so the preview is not kept and
		// must be set again after init.
		if (null != mStreamer)
			mStreamer.setPreview(cameraPreview);
		else
			Log.warn(TAG, "Streamer was null, please call initStreamer first.");
	}
	
	/**
	 * set remote view to show vedio which is playing online 
	 * @param videoView
	 */
	public void setVideoView(YZBVideoView videoView) {
		if (null != mPlayer)
			mPlayer.setVideoView(videoView);
		else
			Log.warn(TAG, "Player was null, please call initPlayer first.");
	}

	/**
	 * onCreate, start streamer and player 
	 */
	public void onCreate() {
		// Each lifecycle hook forwards to whichever controller was initialized and skips the
		// other, so a screen that only plays or only streams can still call all of them.
		if (null != mStreamer)
			mStreamer.prepareStreamer();
		if (null != mPlayer)
			mPlayer.startPlayer();
	}

	public void onStart() {
		if (null != mStreamer)
			mStreamer.stop();
		if (null != mPlayer)
			mPlayer.resume();
	}

	public void onResume() {
		if (null != mStreamer)
			mStreamer.resume();
		if (null != mPlayer)
			mPlayer.reset();
	}

	public void onPause() {
		if (null != mStreamer)
			mStreamer.pause();
		if (null != mPlayer)
			mPlayer.stop();
	}

	public void onStop() {
		if (null != mStreamer)
			mStreamer.destroy();
		if (null != mPlayer)
			mPlayer.pause();
	}

	public void onDestroy() {
		if (null != mStreamer)
			mStreamer.release();
		if (null != mPlayer)
			mPlayer.release();
	}

	/**
	 * App defined: set streaming title.
	 * @param title
	 */
	public void setTitle(String title) {
		mTitle = title;
		// The streamer only receives the title if initStreamer ran first; otherwise the title is
		// kept only for the check in liveStart.
		if (null != mStreamer)
			mStreamer.setExtraParams(title);
	}

	/**
	 * start streaming which user has login
	 * @param sessionId
	 */
	public void liveStart(String sessionId) {
		// The session is stored even when the title check below rejects the call; an empty or null
		// title reports STREAMER_ERROR_INVALID_TITLE and nothing is started.
		mSession = sessionId;
		if (TextUtils.isEmpty(mTitle)) {
			notifyError(IYZBSdk.STREAMER_ERROR_INVALID_TITLE);
			return;
		}
		// Progress arrives later through mStreamerInfoListener, where the stream-success state
		// records mVid and sends the livestart report.
		if (null != mStreamer)
			mStreamer.startLive(mAppKeyId, mAppKeySecret, sessionId);
	}
	
	/**
	 * stop streaming 
	 * @param sessionId
	 * @param streamId
	 */
	public void liveStop(String sessionId, String streamId) {
		mSession = sessionId;
		// The livestop report is not sent here but when the streamer reports its stop state.
		if (null != mStreamer)
			mStreamer.stopLive(mAppKeyId, mAppKeySecret, sessionId, streamId);
	}
	
	/**
	 * switch front and rear camera
	 */
	public void switchCamera() {
		if (null != mStreamer)
			mStreamer.switchCamera();
	}
	
	/**
	 * open flashlight or close
	 */
	public void switchFlashlight() {
		if (null != mStreamer)
			mStreamer.switchFlashlight();
	}
	
	/**
	 * Set country code when login with mobile phone
	 */
	public void setCountryCode(String countryCode) {
		// Writes a class-level field of ApiConstant, so the code applies to every YZBSdk instance,
		// not just this one.
		ApiConstant.VALUE_COUNTRY_CODE = countryCode;
	}
	
	/**
	 * watch online live streaming
	 * @param sessionId
	 * @param videoId
	 */
	public void watchStart(String sessionId, String videoId) {
		mSession = sessionId;
		// Only null keys are rejected here, unlike most account calls, which also reject an empty
		// secret.
		if (null == mAppKeyId || null == mAppKeySecret) {
			notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
			return;
		}
		if (null == videoId) {
			notifyError(IYZBSdk.PLAYER_ERROR_VIDEO_NOT_EXISTS);
			return;
		}
		// With no player, neither the watch request nor the watchstart report happens and no error
		// is raised; quality is reported as an empty string.
		if (null != mPlayer) {
			mPlayer.startWatch(sessionId, mAppKeyId, mAppKeySecret, videoId);
			reportWatchStart(videoId, "");
		}
	}
	
	/**
	 * stop watching
	 * @param sessionId
	 * @param videoId
	 */
	public void watchStop(String sessionId, String videoId) {
		mSession = sessionId;
		// watchstop is reported right after the stop request is issued, without waiting for any
		// result.
		if (null != mPlayer) {
			mPlayer.stopWatch(sessionId, mAppKeyId, mAppKeySecret, videoId);
			reportWatchStop(videoId);
		}
	}
	
	public String getSessionId() {
		return mSession;
	}
	
	public String getUserNumber() {
		return mUserId;
	}
	
	public String getVid() {
		return mVid;
	}
	
	/**
	 * login yzb with user countname or phone
	 * @param acc
	 * @param pwd
	 * @param callBack
	 */
	public void userLogin(String acc, String pwd, final ApiRequestCallBack<String> callBack) {
    	// An empty or null secret means registerApp was not called or got no secret; the listener
    	// is told and the request is never sent.
    	if (TextUtils.isEmpty(mAppKeySecret)) {
    		notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
    		return;
    	}
    	ApiHelper.getInstance(mContext).sdkUserLogin(mAppKeyId, mAppKeySecret, acc, pwd, new MyRequestCallBack() {
			public void handleResult(String result) {
				if (!TextUtils.isEmpty(result)) {
					// The response is nested: the outer JSON's result info is itself a JSON string
					// holding sessionid. If the body or the info is empty, neither listener nor
					// callback is called.
					String string = JsonParserUtil.getResultInfo(JsonParserUtil.getJsonObject(result));
					if (!TextUtils.isEmpty(string)) {
						JSONObject jsonObject = JsonParserUtil.getJsonObject(string);
						// The session is stored before notifying so a listener can already read it
						// through getSessionId.
						mSession = JsonParserUtil.getString(jsonObject, "sessionid");
		            	notifyInfo(IYZBSdk.SDK_INFO_LOGIN_SUCCESS);
		            	callBack.onSuccess(mSession);
					}
				}
			}
			@Override
			public void onFailure(String err) {
				// A network failure reaches both the callback and the error listener.
				callBack.onFailure(err);
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
			}
			@Override
			public void onError(String err) {
				// An invalid key secret goes only to the error listener; the callback receives
				// every other server error.
				if ("E_APP_INVALID_KEY_SECRET".equals(err)) {
					notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
				}else {
					callBack.onError(err);
				}
			}
			@Override
			public void onSuccess(Object o) {
				handleResult((String) o);
			}
		});
	}
	
    /**
     * loginout user
     * @param sessionid
     * @param callBack
     */
    public void userLogout(String sessionid, final ApiRequestCallBack<String> callBack) {
    	ApiHelper.getInstance(mContext).sdkUserLogout(mAppKeyId, mAppKeySecret, sessionid, new MyRequestCallBack() {
			public void handleResult(String result) {
				// Success is reported only to the info listener; callBack is used only for server
				// errors other than an invalid key secret, and network failures go to the error
				// listener alone.
				notifyInfo(IYZBSdk.SDK_INFO_LOGOUT_SUCCESS);
			}
			@Override
			public void onFailure(String err) {
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
			}
			@Override
			public void onError(String err) {
				if ("E_APP_INVALID_KEY_SECRET".equals(err)) {
					notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
				}else {
					callBack.onError(err);
				}
			}
			@Override
			public void onSuccess(Object o) {
				handleResult((String) o);
			}
		});
	}
    
    /**
     * verify sms code with mobile phone number
     * @param acc
     * @param code
     * @param callBack
     */
    public void verifySms(String acc, String code, final ApiRequestCallBack<String> callBack) {
    	if (TextUtils.isEmpty(mAppKeySecret)) {
    		notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
    		return;
    	}
    	ApiHelper.getInstance(mContext).sdkSmsVerify(mAppKeyId, mAppKeySecret, acc, code, "phone", new MyRequestCallBack() {
			public void handleResult(String result) {
				if (!TextUtils.isEmpty(result)) {
					JSONObject jsonObject;
					String string;
					// The callback gets the whole raw response when its result value is "ok" (case
					// ignored), and processing still continues to the flags below.
					if (JsonParserUtil.getResultValue(JsonParserUtil.getJsonObject(result)).equalsIgnoreCase("ok")) {
						callBack.onSuccess(result);
					}
					string = JsonParserUtil.getResultInfo(JsonParserUtil.getJsonObject(result));
					if (!TextUtils.isEmpty(string)) {
						jsonObject = JsonParserUtil.getJsonObject(string);
						// A registered flag of 1 and a conflicted flag of 1 both raise
						// SDK_INFO_PHONE_HAVE_REGISTERED, so one response can raise it twice; a
						// value of 0 does nothing.
						if (1 == JsonParserUtil.getInt(jsonObject, "registered")) {
							notifyInfo(IYZBSdk.SDK_INFO_PHONE_HAVE_REGISTERED);
						}else if (0 == JsonParserUtil.getInt(JsonParserUtil.
								getJsonObject(string), "registered")) {
						}
						if (1 == JsonParserUtil.getInt(jsonObject, "conflicted")) {
							notifyInfo(IYZBSdk.SDK_INFO_PHONE_HAVE_REGISTERED);
						}else if (0 == JsonParserUtil.getInt(JsonParserUtil.
								getJsonObject(string), "conflicted")) {
						}
					}
				}else {
					// An empty response body counts as a failed verification.
					notifyError(IYZBSdk.SDK_ERROR_SMS_CODE_VERIFY);
				}
			}
			@Override
			public void onFailure(String err) {
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
			}
			@Override
			public void onError(String err) {
				// The base MyRequestCallBack handling runs first, then the listener gets
				// SDK_ERROR_SMS_CODE_VERIFY for any server error; the callback is not told.
				super.onError(err);
				notifyError(IYZBSdk.SDK_ERROR_SMS_CODE_VERIFY);
			}
			@Override
			public void onSuccess(Object o) {
				handleResult((String) o);
			}
		});
	}
    
    /**
     * request sms code
     * @param acc
     * @param callBack
     */
    public void requestSms(String acc, final ApiRequestCallBack<String> callBack) {
    	if (TextUtils.isEmpty(mAppKeySecret)) {
    		notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
    		return;
    	}
    	ApiHelper.getInstance(mContext).sdkSmsSend(mAppKeyId, mAppKeySecret, acc, 0, new MyRequestCallBack() {
			public void handleResult(String result) {
				if (!TextUtils.isEmpty(result)) {
					String string;
					JSONObject jsonObject;
					string = JsonParserUtil.getResultInfo(JsonParserUtil.getJsonObject(result));
					jsonObject = JsonParserUtil.getJsonObject(string);
					// The sms id is passed on only when registered is 0; a registered phone gets
					// an info code instead and the callback is not called.
					String smsId = JsonParserUtil.getString(jsonObject, "sms_id");
					if (1 == JsonParserUtil.getInt(jsonObject, "registered")) {
						notifyInfo(IYZBSdk.SDK_INFO_PHONE_HAVE_REGISTERED);
					}else if (0 == JsonParserUtil.getInt(JsonParserUtil.
							getJsonObject(string), "registered")) {
						callBack.onSuccess(smsId);
					}
				}
			}
			@Override
			public void onFailure(String err) {
				callBack.onFailure(err);
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
			}
			@Override
			public void onError(String err) {
				// A send too soon after the last one (E_SMS_INTERVAL) and an invalid key secret
				// are reported to the listener only; other errors go to the callback.
				if ("E_SMS_INTERVAL".equals(err)) {
					notifyError(IYZBSdk.SDK_ERROR_SMS_INTERVAL);
				}else if ("E_APP_INVALID_KEY_SECRET".equals(err)) {
					notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
				}else {
					callBack.onError(err);
				}
			}
			@Override
			public void onSuccess(Object o) {
				handleResult((String) o);
			}
		});
	}
    
    /**
     * register account with yzb
     * @param acc
     * @param pwd
     * @param callBack
     */
    public void register(String acc, String pwd, final ApiRequestCallBack<String> callBack) {
    	if (TextUtils.isEmpty(mAppKeySecret)) {
    		notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
    		return;
    	}
    	ApiHelper.getInstance(mContext).sdkRegister(mAppKeyId, mAppKeySecret, acc, pwd, new MyRequestCallBack() {
			// The helper hands back a User here rather than a string; its session and user id
			// become this object's state before the listener and callback run, and the callback
			// receives the session id.
			public void handleUser(User user) {
				mSession = user.getSessionid();
				mUserId = user.getUser_id();
				notifyInfo(IYZBSdk.SDK_INFO_REGISTER_SUCCESS);
				callBack.onSuccess(user.getSessionid());
			}
			@Override
			public void onFailure(String err) {
				callBack.onFailure(err);
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
			}
			@Override
			public void onError(String err) {
				// Known server codes map to specific listener errors and anything else to
				// SDK_ERROR_REGISTER; unlike the other account calls, the callback is always told
				// as well.
				if (err.equals("E_USER_EXISTS")) {
					notifyError(IYZBSdk.SDK_ERROR_USER_EXISTS);
				}else if (err.equals("E_API_REGISTER_SMS")) {
					notifyError(IYZBSdk.SDK_ERROR_LACK_SMS_VERIFY);
				}else if (err.equals("E_API_INVALID_PHONE")) {
					notifyError(IYZBSdk.SDK_ERROR_INVALID_PHONE);
				}else {
					notifyError(IYZBSdk.SDK_ERROR_REGISTER);
				}
				callBack.onError(err);
			}
			@Override
			public void onSuccess(Object o) {
				handleUser((User) o);
			}
		});
	}
	
	/**
	 * Listeners are optional; with none set, events are dropped rather than queued.
	 */
	private void notifyInfo(int what){
		if (null != mOnInfoListener) {
			mOnInfoListener.onInfo(what);
		}
	}
	
	private void notifyError(int error){
		if (null != mOnErrorListener) {
			mOnErrorListener.onError(error);
		}
	}
	
	// Maps streamer states to SDK info codes
	private LiveCallbacks.StateListener mStreamerInfoListener = new LiveCallbacks.StateListener() {
		@Override
		public boolean onStateChanged(int what) {
			// Codes not listed are ignored, and the method returns true for every code.
			switch (what) {
			case 3:
				notifyInfo(IYZBSdk.STREAMER_INFO_STREAMING);
				break;
			case 7:
				notifyInfo(IYZBSdk.STREAMER_INFO_RECONNECTING);
				break;
			case 8:
				notifyInfo(IYZBSdk.STREAMER_INFO_RECONNECTED);
				break;
			case 9:
				notifyInfo(IYZBSdk.STREAMER_INFO_START_SUCCESS);
				break;
			case 10:
				// The stop report is sent before the listener hears of it, using mVid and mSession
				// as they stand.
				reportLiveStop();
				notifyInfo(IYZBSdk.STREAMER_INFO_STOP_SUCCESS);
				break;
			case 11:
				if (null != mStreamer) {
					// mVid is captured first so this report and any later stop or error report
					// carry it.
					mVid = mStreamer.getVid();
					reportLiveStart(mVid, mStreamer.getLiveUrl(), mStreamer.getFrontHeight(),
							mStreamer.getFrontWidth(), mStreamer.getRearHeight(), mStreamer.getRearWidth());
				}
				notifyInfo(IYZBSdk.STREAMER_INFO_STREAM_SUCCESS);
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	// Maps streamer errors to SDK error codes and reports them
	private LiveCallbacks.ErrorListener mStreamerErrorListener = new LiveCallbacks.ErrorListener() {
		@Override
		public boolean onError(int error) {
			// The tag stays at its initial value for codes not listed; then no listener is
			// notified, but reportError still runs.
			String string = "";
			switch (error) {
			case 102:
				string = "e_streaming";
				notifyError(IYZBSdk.STREAMER_ERROR_STREAMING);
				break;
			case 101:
				string = "e_starting";
				notifyError(IYZBSdk.STREAMER_ERROR_STARTING);
				break;
			case 103:
				string = "e_reconnect";
				notifyError(IYZBSdk.STREAMER_ERROR_RECONNECT);
				break;
			case 107:
				string = "e_net_request";
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
				break;
			case 111:
				string = "e_session";
				notifyError(IYZBSdk.SDK_ERROR_SESSION_ID);
				break;
			case 105:
			// Both of these codes map to the same camera error.
			case 110:
				string = "e_camera";
				notifyError(IYZBSdk.STREAMER_ERROR_OPEN_CAMERA);
				break;
			case 109:
				string = "e_create_audiorecord";
				notifyError(IYZBSdk.STREAMER_ERROR_CREATE_AUDIORECORD);
				break;
			case 104:
				string = "e_version_low";
				notifyError(IYZBSdk.STREAMER_ERROR_VERSION_LOW);
				break;
			case 112:
				string = "e_video_already_stopped";
				notifyError(IYZBSdk.STREAMER_ERROR_VIDEO_ALREADY_STOPPED);
				break;
			case 113:
				string = "e_video_stopped_by_server";
				notifyError(IYZBSdk.STREAMER_ERROR_STOPPED_BY_SERVER);
				break;
			default:
				break;
			}
			reportError(string);
			return true;
		}
	};
	
	// 701/702: buffering start/end
	private PlayerConstants.InfoListener mPlayerInfoListener = new PlayerConstants.InfoListener() {
		@Override
		public boolean onInfo(int what, int extra) {
			// Only the two buffering events are forwarded; the extra value and all other info
			// codes are ignored.
			switch (what) {
			case PlayerConstants.INFO_BUFFERING_START:
				notifyInfo(IYZBSdk.PLAYER_INFO_BUFFERING_START);
				break;
			case PlayerConstants.INFO_BUFFERING_END:
				notifyInfo(IYZBSdk.PLAYER_INFO_BUFFERING_END);
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	// Maps player errors to SDK error codes
	private PlayerConstants.ErrorListener mPlayerErrorListener = new PlayerConstants.ErrorListener() {
		@Override
		public boolean onError(int what, int extra) {
			switch (what) {
			// All of these playback failures collapse into the generic PLAYER_ERROR; the extra
			// value is not used.
			case PlayerConstants.ERROR_UNKNOWN:
			case PlayerConstants.ERROR_UNSUPPORTED:
			case PlayerConstants.ERROR_MALFORMED:
			case PlayerConstants.ERROR_IO:
			case PlayerConstants.ERROR_TIMED_OUT:
			case PlayerConstants.ERROR_SERVER_DIED:
			case PlayerConstants.ERROR_NOT_VALID_FOR_PROGRESSIVE:
			case PlayerConstants.ERROR_OPERATION_FAILED:
				notifyError(IYZBSdk.PLAYER_ERROR);
				break;
			case PlayerConstants.ERROR_REQUEST_FAILED:
				notifyError(IYZBSdk.SDK_ERROR_NET_REQUEST_FAILED);
				break;
			case PlayerConstants.ERROR_VIDEO_NOT_EXISTS:
				notifyError(IYZBSdk.PLAYER_ERROR_VIDEO_NOT_EXISTS);
				break;
			case PlayerConstants.ERROR_OTHER:
				notifyError(IYZBSdk.PLAYER_ERROR_WATCH_START);
				break;
			case PlayerConstants.ERROR_VOD_NOT_CREATED:
				notifyError(IYZBSdk.PLAYER_ERROR_VOD_NOT_CREATED);
				break;
			case PlayerConstants.ERROR_INVALID_KEY_SECRET:
				notifyError(IYZBSdk.SDK_ERROR_APPKEY_INVALID);
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	/**
	 * Generate a string which is different from others and using
	 * it to track the SDK status.
	 * @return
	 */
	private String getUUID(){
		// The UUID persists in PrefsCache under "uuid", so the same value survives restarts; it is
		// created, saved and reported as "newuser" only when the cached value is missing or empty.
		String uuid = PrefsCache.getInstance(mContext).getString("uuid", "");
		if(TextUtils.isEmpty(uuid)){
			uuid = UUID.randomUUID().toString();
			PrefsCache.getInstance(mContext).putString("uuid", uuid);
			reportInitInfo("newuser", uuid, mAppKeyId);
		}
		return uuid;
	}
	
		/**
		 * Fire-and-forget: the response body and any failure are discarded, as in every report
		 * method below.
		 */
		private void reportInitInfo(String event, String uuid, String appKeyid) {
			ApiHelper.getInstance(mContext).reportInitInfo(event, uuid, appKeyid, new MyRequestCallBack() {
				
				public void handleResult(String result) {
				}
				
				@Override
				public void onFailure(String err) {
				}
				
				@Override
				public void onSuccess(Object o) {
					handleResult((String) o);
				}
			});
		}
		
		private void reportLiveStart(String vid, String liveurl, int frontH, int frontW, int rearH,
				int rearW) {
			// Resolutions are written height first, e.g. frontH 1280 and frontW 720 give
			// "1280x720".
			String frontresolution = String.format("%dx%d", frontH, frontW);
			String rearresolution = String.format("%dx%d", rearH, rearW);
			// The Android release string is sent along with the live URL and both resolutions.
			ApiHelper.getInstance(mContext).reportLiveMsg(mUUID, mAppKeyId, mSession, "livestart", vid,
					android.os.Build.VERSION.RELEASE, liveurl, frontresolution, rearresolution, new MyRequestCallBack() {
						
						public void handleResult(String result) {
						}
						
						@Override
						public void onFailure(String err) {
						}
						
						@Override
						public void onSuccess(Object o) {
							handleResult((String) o);
						}
					});
		}
		
		private void reportLiveStop() {
			// The end reason is always sent as "normal".
			ApiHelper.getInstance(mContext).reportLiveStop(mUUID, mAppKeyId, mSession, "livestop", mVid,
					"normal", new MyRequestCallBack() {
						
						public void handleResult(String result) {
						}
						
						@Override
						public void onFailure(String err) {
						}
						
						@Override
						public void onSuccess(Object o) {
							handleResult((String) o);
						}
					});
		}
		
		private void reportError(String errinfo) {
			// Sent with mVid as last recorded, which is null until a stream has succeeded and may
			// belong to an earlier stream.
			ApiHelper.getInstance(mContext).reportError(mUUID, mAppKeyId, mSession, "errorreport", mVid,
					errinfo, new MyRequestCallBack() {
						
						public void handleResult(String result) {
						}
						
						@Override
						public void onFailure(String err) {
						}
						
						@Override
						public void onSuccess(Object o) {
							handleResult((String) o);
						}
					});
		}
		
		private void reportWatchStart(String vid, String quality) {
			// Same shape as the live report, with quality in place of the URL and resolutions.
			ApiHelper.getInstance(mContext).reportWatchStart(mUUID, mAppKeyId, mSession, "watchstart", vid,
					android.os.Build.VERSION.RELEASE, quality, new MyRequestCallBack() {
						
						public void handleResult(String result) {
						}
						
						@Override
						public void onFailure(String err) {
						}
						
						@Override
						public void onSuccess(Object o) {
							handleResult((String) o);
						}
					});
		}
		
		private void reportWatchStop(String vid) {
			ApiHelper.getInstance(mContext).reportWatchStop(mUUID, mAppKeyId, mSession, "watchstop", vid,
					"normal", new MyRequestCallBack() {
						
						public void handleResult(String result) {
						}
						
						@Override
						public void onFailure(String err) {
						}
						
						@Override
						public void onSuccess(Object o) {
							handleResult((String) o);
						}
					});
		}
}
