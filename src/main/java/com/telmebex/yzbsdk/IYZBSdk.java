/*
 * Declares integer codes for account, streaming and playback info and for errors, plus two
 * listener interfaces that each take one int code. Info codes sit in ranges 1-4, 101-106 and
 * 201-204. Error codes reuse overlapping numbers: 1-10, 101-109 and 201-204. The same number
 * therefore names different things, for example 101 is both STREAMER_INFO_STREAMING and
 * STREAMER_ERROR_STARTING.
 */
package com.telmebex.yzbsdk;

public interface IYZBSdk {


    // ========================================================================================
    // SDK-层返回值

    /**
     * 登录成功提示
     */
    int SDK_INFO_LOGIN_SUCCESS = 1;
    /**
     * 手机号已经被注册
     */
    int SDK_INFO_PHONE_HAVE_REGISTERED = 2;
    /**
     * 注册成功提示
     */
    int SDK_INFO_REGISTER_SUCCESS = 3;
    /**
     * 注销成功提示
     */
    int SDK_INFO_LOGOUT_SUCCESS = 4;


    // ========================================================================================
    // 推流相关

    /**
     * 推流中
     */
    int STREAMER_INFO_STREAMING = 101;
    /**
     * 推流重新连接
     */
    int STREAMER_INFO_RECONNECTING = 102;
    /**
     * 推流重新连接成功
     */
    int STREAMER_INFO_RECONNECTED = 103;
    /**
     * Values 104-106 continue the streaming info range right after 103, keeping all streaming info
     * codes in the 100s.
     */
    int STREAMER_INFO_START_SUCCESS = 104;
    int STREAMER_INFO_STOP_SUCCESS = 105;
    int STREAMER_INFO_STREAM_SUCCESS = 106;


    // ========================================================================================
    // 回放相关

    /**
     * 播放器已准备好
     */
    int PLAYER_INFO_PREPARED = 201;
    /**
     * Values 202-204 continue the playback info range after PLAYER_INFO_PREPARED.
     */
    int PLAYER_INFO_COMPLETE = 202;
    int PLAYER_INFO_BUFFERING_START = 203;
    int PLAYER_INFO_BUFFERING_END = 204;


    // ========================================================================================
    // 错误定义

    /**
     * 发送的短信间隔太短
     */
    int SDK_ERROR_SMS_INTERVAL = 1;
    /**
     * 短信服务异常
     */
    int SDK_ERROR_SMS_SERVICE = 2;
    /**
     * 用户已存在
     */
    int SDK_ERROR_USER_EXISTS = 3;
    /**
     * 验证码校验失败
     */
    int SDK_ERROR_SMS_CODE_VERIFY = 4;
    /**
     * 注册用户失败
     */
    int SDK_ERROR_REGISTER = 5;
    /**
     * 网络请求失败
     */
    int SDK_ERROR_NET_REQUEST_FAILED = 6;
    /**
     * Session ID 申请失败
     */
    int SDK_ERROR_SESSION_ID = 7;
    /**
     * appkey 授权失败
     */
    int SDK_ERROR_APPKEY_INVALID = 8;
    /**
     * 缺少短信验证
     */
    int SDK_ERROR_LACK_SMS_VERIFY = 9;
    /**
     * 手机号码不正确
     */
    int SDK_ERROR_INVALID_PHONE = 10;

    /**
     * 推流正在启动中
     */
    int STREAMER_ERROR_STARTING = 101;
    /**
     * 推流中
     */
    int STREAMER_ERROR_STREAMING = 102;

    /**
     * 重连失败回调
     */
    int STREAMER_ERROR_RECONNECT = 103;

    /**
     * Android 版本太低
     */
    int STREAMER_ERROR_VERSION_LOW = 104;

    /**
     * 摄像头打开失败
     */
    int STREAMER_ERROR_OPEN_CAMERA = 105;

    /**
     * Value 106 sits between the camera-open error at 105 and the video-stopped error at 107.
     */
    int STREAMER_ERROR_CREATE_AUDIORECORD = 106;

    /**
     * 视频已经停止
     */
    int STREAMER_ERROR_VIDEO_ALREADY_STOPPED = 107;

    /**
     * 推流被服务器结束了
     */
    int STREAMER_ERROR_STOPPED_BY_SERVER = 108;

    /**
     * 推流标题不合法
     */
    int STREAMER_ERROR_INVALID_TITLE = 109;

    /**
     * 播放器错误
     */
    int PLAYER_ERROR = 201;
    /**
     * Values 202-204 follow the general PLAYER_ERROR at 201 and share their numbers with the
     * playback info codes.
     */
    int PLAYER_ERROR_VIDEO_NOT_EXISTS = 202;
    int PLAYER_ERROR_WATCH_START = 203;
    int PLAYER_ERROR_VOD_NOT_CREATED = 204;



    /**
     * An int alone cannot tell 101 the info code from 101 the error code, so a value only has
     * meaning together with the listener that delivers it.
     */
    interface OnInfoListener {
        /**
         * 返回信息
         */
        boolean onInfo(int what);
    }

    /**
     * Takes codes from the error ranges, which overlap the info numbers, so keep the two
     * listeners' handling apart.
     */
    interface OnErrorListener {
        /**
         * 发生错误信息
         */
        boolean onError(int what);
    }

}
