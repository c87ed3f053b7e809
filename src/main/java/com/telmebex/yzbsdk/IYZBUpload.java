/*
 * Declares upload client error codes (10000-10007), publish state values (-1 to 2), and callbacks
 * for SDK initialization and for an UploadTask moving through uploading and then publishing. The
 * error codes start at 10000, so they never share a number with the SDK codes.
 */
package com.telmebex.yzbsdk;

public interface IYZBUpload {

    //====================================================================================
    // Upload Client Error Code

    /**
     * 签名验证错误
     */
    int ERROR_CHECK_SIGN = 10000;

    /**
     * 网络异常
     */
    int ERROR_NETWORK = 10001;

    /**
     * 上传文件格式不合法
     */
    int ERROR_INVALID_FORMAT = 10002;

    /**
     * 文件超过规定大小
     */
    int ERROR_INVALID_SIZE = 10003;

    /**
     * 系统错误，请稍后重试
     */
    int ERROR_SYSTEM = 10004;

    /**
     * 获取上传地址错误
     */
    int ERROR_GET_UPLOAD_URL = 10005;

    /**
     * SDK 初始化失败
     */
    int ERROR_INIT = 10006;

    /**
     * 文件不存在
     */
    int ERROR_FILE_NOT_EXIST = 10007;

    //----------------------------------------------------------------------------------

    int PUBLISH_INVALID = -1;
    /**
     * Publish states run from -1, invalid, through 0, in progress, to 1, failed, and 2, succeeded.
     */
    int PUBLISHING = 0;
    int PUBLISH_FAILED = 1;
    int PUBLISH_SUCCESSED = 2;


    /**
     * Initialization reports either a token string on success or an int code and a message on
     * failure.
     */
    interface InitListener {

        void onSuccess(String token);

        void onFailed(int errorCode, String msg);
    }

    /**
     * Upload callbacks come first, and the publishing callbacks follow an upload that is done;
     * each passes the UploadTask so progress can be read from it.
     */
    interface UploadListener {

        void onUploading(UploadTask uploadTask);

        void onUploadFailed(UploadTask uploadTask, int errorCode);

        /**
         * upload finished, and waiting to publish
         */
        void onUploadDone(UploadTask uploadTask);

        void onUploadCancelled(UploadTask uploadTask);

        void onPublishing(UploadTask uploadTask);

        void onPublishFailed(UploadTask uploadTask, int errorCode);

        /**
         * published to success
         */
        void onPublishDone(UploadTask uploadTask);

    }

}
