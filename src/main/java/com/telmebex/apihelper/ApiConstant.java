/*
 * Holds the fixed strings and numbers shared by the SDK's network layer: endpoint URLs, request
 * and response field names, server error codes, enumerated parameter values and statistics event
 * names. Every HOST-based endpoint is built at class initialization by appending a path ending in
 * "?" to HOST, so ApiHelper can append a query string directly. HOST and STATISTICS_HOST come from
 * system properties that are read once when the class loads, so those properties must be set
 * before any code touches ApiConstant. VALUE_COUNTRY_CODE is the only public field that is not
 * final, and ApiHelper reads it on every phone-based request.
 */
package com.telmebex.apihelper;

public class ApiConstant {
	/**
	 * Not a compile-time constant, so every endpoint below is computed once during class
	 * initialization, and changing the yzbsdk.host property afterwards does not change them.
	 * Without the property the default base ending in "/sdk/v1/" is used, so, for example, HOST +
	 * "smssend?" becomes that base followed by "smssend?".
	 */
	private static String HOST = System.getProperty("yzbsdk.host", "https://api.streamsdk.example/sdk/v1/");

	/**
	 * A plain literal that is not derived from HOST, so it keeps the default host name even when
	 * yzbsdk.host points elsewhere.
	 */
	public final static String HOST_NAME = "api.streamsdk.example";

	/**
	 * Read from yzbsdk.statistics.host at class load. The value already ends in "?", and
	 * ApiHelper's report methods pass it unchanged as the request URL.
	 */
	public final static String STATISTICS_HOST = System.getProperty("yzbsdk.statistics.host",
			"https://log.streamsdk.example/sdk.gif?");

	// 手机短信相关
	public final static String SMS_SEND = HOST + "smssend?"; // 获取短信验证码
	public final static String SMS_VERIFY = HOST + "smsverify?"; // 验证短信验证码

	// 用户相关
	public final static String USER_REGISTER = HOST + "user/register?"; // 用户注册
	public final static String USER_LOGIN = HOST + "user/login?"; // 用户登录
	public final static String USER_AUTH_BIND = HOST + "userauthbind?"; // 绑定第三方
	public final static String USER_AUTH_CHECK = HOST + "userauthcheck?"; // 获取第三方绑定情况
	public final static String USER_RESET_PASSWORD = HOST
			+ "userresetpassword?"; // 重置密码
	public final static String USER_EDIT_INFO = HOST + "usereditinfo?"; // 修改个人信息
	public final static String USER_INFO = HOST + "userinfo?"; // 获取个人信息
	public final static String USER_LOGOUT = HOST + "user/logout?"; // 用户退出
	public final static String USER_SESSION_CHECK = HOST + "usersessioncheck?"; // session检查

	public final static String WATCH_START = HOST + "video/watchstart?"; // 观看直播开始时调用
	public final static String WATCH_STOP = HOST + "video/watchstop?"; // 观看直播中途或结束时调用

	public final static String USER_VIDEO_LIST = HOST + "uservideolist?"; // 获取用户直播回放列表
	public final static String VIDEO_SET_TITLE = HOST + "videosettitle?"; // 直播设置标题

	// 开启直播相关
	public final static String LIVE_PREPARE = HOST + "liveprepare?"; // 直播准备
	public final static String LIVE_START = HOST + "video/livestart?"; // 直播开始时调用
	public final static String LIVE_STOP = HOST + "video/livestop?"; // 直播中途或结束时调用
	public final static String LIVE_UPDATE_STATUS = HOST + "liveupdatestatus?"; // 实时修改直播状态
	public final static String LIVE_NOW_LIST = HOST + "livenowlist?"; // 获取当前直播列表

	// 上传直播录像文件
	public final static String GET_UPLOAD_URL = HOST + "upload/getuploadserver?";
	public final static String GET_PUBLISH_STATUS = HOST
			+ "upload/getpublishstatus?";
	/**
	 * Not prefixed by HOST, so it has to be joined to some other base before use. ApiHelper's
	 * upload methods instead take a caller-supplied url and append "?" themselves.
	 */
	public final static String VIDEO_FILE_UPLOAD = "multipart_upload?";
	/**
	 * Values for the "action" query parameter on the upload server: uploadInit sends "init" and
	 * uploadComplete sends "complete".
	 */
	public final static String UPLOAD_ACTION_INIT = "init";
	public final static String UPLOAD_ACTION_UPLOAD = "upload";
	public final static String UPLOAD_ACTION_COMPLETE = "complete";
	public final static String UPLOAD_ACTION_GET_PUBLISH_INFO = "publishinfo";

	// 返回信息
	public final static String KEY_RET_VAL = "retval"; // 返回值
	public final static String KEY_RET_ERR = "reterr"; // 错误时返回的错误码
	public final static String KEY_RET_INFO = "retinfo"; // 服务器返回的数据

	/**
	 * Field names for data inside a response. ApiHelper reads none of these keys; it hands the
	 * callback either the raw string or a Gson-parsed bean.
	 */
	public final static String KEY_SMS_ID = "sms_id"; // 发送短信成功时返回值
	public final static String KEY_REGISTERED = "registered";// 手机号码是否注册
	public final static String KEY_CONFLICTED = "conflicted";// 是否有信息冲突
	public final static String KEY_UPLOAD_SID = "sid";// 上传使用的sid
	public final static String KEY_BLOCK_SIZE = "max_block_size";
	public final static String KEY_TASK_ID = "taskid";

	// 错误值　ＥＲＲＯＲ
	public final static String E_USER_NOT_EXISTS = "E_USER_NOT_EXISTS";// 不存在
	// 帐号
	public final static String E_USER_EXISTS = "E_USER_EXISTS"; // 已经存在帐号
	/**
	 * Each error value is spelled exactly like its constant name, for example E_AUTH holds
	 * "E_AUTH", so the name and the string have to be changed together.
	 */
	public final static String E_AUTH = "E_AUTH"; // 权限不足
	public final static String E_SERVER = "E_SERVER"; // 服务器出错(内部错误,请用户重试或上报)
	public final static String E_VIDEO_NOT_EXISTS = "E_VIDEO_NOT_EXISTS";// 不存在
																			// 视频
	public final static String E_VIDEO_VOD_NOT_CREATED = "E_VIDEO_VOD_NOT_CREATED";// 视频未创建点播视频
																					// (客户端根据错误，下次调用指定参数)
	public final static String E_VIDEO_LIKE_SELF = "E_VIDEO_LIKE_SELF";// 不能给自己
																		// 点赞(客户端应判断，限制用户给自己点赞)
	public final static String E_VIDEO_PERM = "E_VIDEO_PERM";// 密码错误
	public final static String E_SESSION = "E_SESSION";// 用户处于未登录状态，请重新登录
	public final static String E_PARAM = "E_PARAM";// 参数错误(客户端应修改参数，再次请求)
	public final static String E_VIDEO_NOT_PREPARED = "E_VIDEO_NOT_PREPARED";// 前端
																				// 创建
																				// 视频码流时需要点播视频封面图地址的参数
																				// 但用户未生成封面图或生成的封面图未没有调用接口上传(客户端应检查封面图生成状态)
	public final static String E_SMS_SERVICE = "E_SMS_SERVICE";// 短信服务发生错误
	public final static String E_SMS_INTERVAL = "E_SMS_INTERVAL";// 验证码发送间隔时间太短
	public final static String E_SMS_VERIFY = "E_SMS_VERIFY";// 验证码错误（未在有效期之内)
	public final static String E_API_REGISTER_SMS = "E_API_REGISTER_SMS";// 验证码不符合注册规范(请与注册场景时调用)
	public final static String E_API_INVALID_PHONE = "E_API_INVALID_PHONE";// 手机号码不存在
	public final static String E_AUTH_MERGE_CONFLICTS = "E_AUTH_MERGE_CONFLICTS";// 信息存在多处冲突，无法合并
	public final static String E_AUTH_NEED_MERGE = "E_AUTH_NEED_MERGE";// 创建用户时未选择合并帐号
																		// (需处理用户选择信息,再次调用接口)
	public final static String E_VIDEO_ALREADY_STOPPED = "E_VIDEO_ALREADY_STOPPED";// 视频不在直播状态
	public final static String E_AUTH_NO_WEIBO = "E_AUTH_NO_WEIBO";// 没有绑定新浪微博
	public final static String E_SERVICE_WEIBO = "E_SERVICE_WEIBO";// 服务异常(内部服务异常或接入微博返回异常)
	public final static String E_USER_PHONE_NOT_EXISTS = "E_USER_PHONE_NOT_EXISTS";// 用户未绑定手机
	public final static String E_LIVENOTICE = "E_LIVENOTICE";// 用户没有该直播的预告信息
	public final static String E_PARSE_GSON = "E_PARSE_GSON";
	public final static String E_APP_INVALID_KEY_SECRET = "E_APP_INVALID_KEY_SECRET";// app_key_id
																						// 和
																						// app_secret配置错误，无法使用sdk服务

	// 中国国家编码
	public final static String VALUE_COUNTRY_CODE_CHINA = "86_";
	/**
	 * Public and non-final. ApiHelper reads it on each call and prepends it to the phone number,
	 * so "86_" + "5550100" gives "86_5550100". Assigning a different prefix changes every later
	 * SMS, register and login request, but none that were already sent.
	 */
	public static String VALUE_COUNTRY_CODE = VALUE_COUNTRY_CODE_CHINA;

	// 手机号码是否注册
	public final static int VALUE_PHONE_HAVE_REGISTERED = 1;
	/**
	 * 1 means the phone is registered and 0 means it is not; no other value is defined here.
	 */
	public final static int VALUE_PHONE_NOT_REGISTERED = 0;

	// 发送验证码的类型，0为注册，1为重置密码，2为绑定新浪微博
	public final static int VALUE_SMS_TYPE_REGISTER = 0;
	/**
	 * sdkSmsSend sends this int as decimal text, so type 2 goes out as the string "2".
	 */
	public final static int VALUE_SMS_TYPE_RESET_PASSWORD = 1;
	public final static int VALUE_SMS_TYPE_BIND_SNS = 2;

	// 第三方是否已绑定
	public final static int VALUE_SNS_HAVE_BIND = 1;// 已绑定
	public final static int VALUE_SNS_NOT_BIND = 0;// 未绑定

	// session凭证
	public final static String VALUE_SESSION_ID = "sessionid";
	// 关注、取消关注
	public final static String VALUE_USER_FOLLOW = "follow";
	public final static String VALUE_USER_UN_FOLLOW = "unfollow";

	// 直播状态
	public final static int VALUE_LIVE_STATUS_LVING = 0;// 直播中
	public final static int VALUE_LIVE_STATUS_BACKGROUND = 1;// 后台
	public final static int VALUE_LIVE_STATUS_SHARING = 2;// 分享
	public final static int VALUE_LIVE_STATUS_COMPLETE = 3;// 直播完毕
	public final static int VALUE_LIVE_STATUS_NETWORK_ISSUE = 4;// 网络故障

	// 1直播权限
	public final static int VALUE_LIVE_PERMISSION_PUBLIC = 0;// 公开
	public final static int VALUE_LIVE_PERMISSION_PRIVATE = 1;// 私密
	public final static int VALUE_LIVE_PERMISSION_ALL_FRIENDS = 2;// 所有关注用户可见
	public final static int VALUE_LIVE_PERMISSION_PART_FRIENDS = 3;// 部分非好友可见

	// 2.播放支持清晰度 normal 普清 standard 标清 high 高清 superb 超清
	public final static String VALUE_LIVE_QUALITY_NORMAL = "normal";
	public final static String VALUE_LIVE_QUALITY_STANDARD = "standard";
	public final static String VALUE_LIVE_QUALITY_HIGH = "high";
	public final static String VALUE_LIVE_QUALITY_SUPERB = "superb";

	// 拉取推荐好友列表类型，-1为全部
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_ALL = -1;
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_CONTACT = 0;
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_SAME_FRIEND = 1;
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_SAME_TOPIC = 2;
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_SAME_INTEREST = 3;
	public final static int VALUE_RECOMMEND_FRIEND_TYPE_SAME_VIP = 4;

	public final static String VALUE_ANCHOR_LIST_TYPE_ALL = "all";
	public final static String VALUE_ANCHOR_LIST_TYPE_NEW = "new";
	public final static String VALUE_ANCHOR_LIST_TYPE_RECOMMEND = "recommend";
	public final static String VALUE_ANCHOR_LIST_TYPE_HOT = "hot";
	public final static String VALUE_ANCHOR_LIST_TYPE_CITY = "city";

	public final static String VALUE_SEARCH_TYPE_ALL = "all";
	public final static String VALUE_SEARCH_TYPE_USER = "user";
	public final static String VALUE_SEARCH_TYPE_LIVE = "live";
	public final static String VALUE_SEARCH_TYPE_VIDEO = "video";

	public final static String AUTH_TYPE_PHONE = "phone";

	/**
	 * Paging defaults: page indexes start at 0, a normal page holds 20 items, and the size named
	 * for fetching all is 10000.
	 */
	public final static int DEFAULT_PAGE_SIZE_ALL = 10000;
	public final static int DEFAULT_PAGE_SIZE = 20;
	public final static int DEFAULT_FIRST_PAGE_INDEX = 0;

	// 5. 统计
	// module init
	public final static String STATISTICS_NEW_USER = "newuser";
	public final static String STATISTICS_REGISTER_APPKEY = "registerapp";

	// module live
	public final static String STATISTICS_LIVE_START = "livestart";
	public final static String STATISTICS_PUBLISH = "publish";
	public final static String STATISTICS_LIVE_STOP = "livestop";

	// 观看直播开始，停止，退出时统计
	public final static String STATISTICS_WATCH_START = "watchstart";
	public final static String STATISTICS_WATCH_STOP = "watchstop";
	// normal 正常退出
	public final static String STATISTICS_STOP_REASON_NORMAL = "normal";

	// module live
	public final static String STATISTICS_LIVE_ERROR = "errorreport";
	// 直播前的各种错误原因
	// 正在直播时未点击停止，旧的未结束直播又开始新的直播
	public final static String STATISTICS_LIVE_ERROR_STARTING = "e_starting";
	// 正在直播时又开始新的直播
	public final static String STATISTICS_LIVE_ERROR_STREAMING = "e_streaming";
	// 直播时推流中断且未恢复连接
	public final static String STATISTICS_LIVE_ERROR_RECONNECT = "e_reconnect";
	// 系统版本过低
	public final static String STATISTICS_LIVE_ERROR_VERSION_LOW = "e_version_low";
	// 摄像机无法启动
	public final static String STATISTICS_LIVE_ERROR_CAMERA = "e_camera";
	// 网络请求失败，网络不给力
	public final static String STATISTICS_LIVE_ERROR_NET_REQUEST = "e_net_request";
	// 无法启动录音机
	public final static String STATISTICS_LIVE_ERROR_CREATE_AUDIORECORD = "e_create_audiorecord";
	// 该次直播需要登录才能进行创建，用户未登录导致直播失败
	public final static String STATISTICS_LIVE_ERROR_SESSION = "e_session";
	//视频已经被停止过
	public final static String STATISTICS_LIVE_ERROR_ALREADY_STOPPED = "e_video_already_stopped";
	//被服务器踢出直播间
	public final static String STATISTICS_LIVE_STOPPED_BY_SERVER = "e_video_stopped_by_server";

}
