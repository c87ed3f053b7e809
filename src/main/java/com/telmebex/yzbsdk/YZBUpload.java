/*
 * Uploads a local file in two server steps through one shared instance. registerApp stores the app
 * credentials, init uses them to fetch a session id and upload host, and upload then sends the
 * file's size and name to that host, reads the block size from the reply and starts a
 * FileUploadTask with it. Failures before a task exists reach the listener with initTask, whose
 * getters return only null or 0. getPublishStatus and cancelUpload act on the most recent task.
 */
package com.telmebex.yzbsdk;

import android.content.Context;
import android.text.TextUtils;

import com.telmebex.apihelper.ApiHelper;
import com.telmebex.apihelper.JsonParserUtil;
import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.apihelper.bean.UploadInfoEntity;
import com.telmebex.upload.FileUploadTask;
import com.telmebex.upload.UploadConfig;
import com.telmebex.util.Log;

import java.io.File;

public class YZBUpload
{
    private static final String TAG = YZBUpload.class.getSimpleName();

    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    private static YZBUpload mInstance;
    private Context mContext;
    private String mUid;
    private String mAppKeyId;
    private String mAppKeySecret;
    private String mSessionId;
    private String mTaskId;
    private String mUploadHost;
    private File mUploadFile;
    /**
     * Starts at the configured chunk size and is replaced by any positive max_block_size from an
     * init reply, which then carries over to later uploads.
     */
    private int mPartSize = UploadConfig.CHUNK_SIZE;
    /**
     * Most recent task; each successful upload init replaces it.
     */
    private FileUploadTask mService = null;

    private YZBUpload(Context context)
    {
        this.mContext = context;
    }

    public static YZBUpload getInstance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new YZBUpload(context);
        }

        return mInstance;
    }

    public void registerApp(String appKeyId, String appKeySecret)
    {
        this.mAppKeyId = appKeyId;
        this.mAppKeySecret = appKeySecret;
    }

    public void init(String uid, final IYZBUpload.InitListener listener)
    {
        this.mUid = uid;

        ApiHelper.getInstance(mContext).sdkGetUploadUrl(mAppKeyId, mAppKeySecret,
                mUid, new MyRequestCallBack<UploadInfoEntity>()
                {
                    @Override
                    public void onSuccess(UploadInfoEntity uploadInfo)
                    {
                        mSessionId = uploadInfo.getSid();
                        mUploadHost = uploadInfo.getUpload_url();
                        listener.onSuccess(mSessionId);
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        listener.onFailed(IYZBUpload.ERROR_GET_UPLOAD_URL, error);
                    }

                    @Override
                    public void onError(String error)
                    {
                        // The listener hears of the error before super.onError runs; a bad key or
                        // secret gives ERROR_CHECK_SIGN with an empty message.
                        if (error.equals("E_APP_INVALID_KEY_SECRET"))
                        {
                            listener.onFailed(IYZBUpload.ERROR_CHECK_SIGN,
                                    "");
                        }
                        else
                        {
                            listener.onFailed(IYZBUpload.ERROR_GET_UPLOAD_URL, error);
                        }

                        super.onError(error);
                    }
                });
    }

    public void upload(String filePath, final IYZBUpload.UploadListener listener)
    {
        // Needs a successful init first, since both values come from its reply.
        if (TextUtils.isEmpty(mSessionId) || TextUtils.isEmpty(mUploadHost))
        {
            listener.onUploadFailed(initTask, IYZBUpload.ERROR_INIT);
            return;
        }

        mUploadFile = new File(filePath);
        // The reply builds the task from this call's file, even after a later call replaced it.
        final File uploadFile = mUploadFile;
        // A missing path or a directory fails with ERROR_FILE_NOT_EXIST before any request.
        if (!mUploadFile.exists() || !mUploadFile.isFile())
        {
            listener.onUploadFailed(initTask, IYZBUpload.ERROR_FILE_NOT_EXIST);
            return;
        }
        long fileLength = mUploadFile.length();

        ApiHelper.getInstance(mContext).uploadInit(mUploadHost, mSessionId, fileLength,
                mUploadFile.getName(), new MyRequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(String jsonStr)
                    {
                        if (!TextUtils.isEmpty(jsonStr))
                        {
                            // Reads max_block_size from the object inside the reply's result info;
                            // a value of 0 or less keeps the previous mPartSize.
                            int chunkSize = JsonParserUtil.getInt(JsonParserUtil.getJsonObject(
                                    JsonParserUtil.getResultInfo(JsonParserUtil.getJsonObject(jsonStr))),
                                    "max_block_size");
                            if (chunkSize > 0)
                            {
                                mPartSize = chunkSize;
                            }

                            // Session id and host are read when the reply arrives, so an init that
                            // finished in between changes them.
                            mService = new FileUploadTask(uploadFile, mSessionId,
                                    mUploadHost, mPartSize, mContext);
                            mService.setListener(listener);
                            mService.setAppCredentials(mAppKeyId, mAppKeySecret);
                            mService.start();
                        }
                        else
                        {
                            // An empty reply is treated as an init failure.
                            listener.onUploadFailed(initTask, IYZBUpload.ERROR_INIT);
                        }
                    }

                    @Override
                    public void onFailure(String error)
                    {
                        listener.onUploadFailed(initTask, IYZBUpload.ERROR_NETWORK);
                    }

                    @Override
                    public void onError(String error)
                    {
                        listener.onUploadFailed(initTask, IYZBUpload.ERROR_SYSTEM);

                        super.onError(error);
                    }
                });
    }

    public int getPublishStatus(String filePath)
    {
        if (mService != null)
        {
            return mService.getStatusOf(filePath);
        }

        return IYZBUpload.PUBLISH_INVALID;
    }

    public void cancelUpload(String sessionId)
    {
        // Cancels only when the id matches the current session and the task is still publishing;
        // otherwise it just logs a warning.
        if (sessionId.equals(mSessionId) && mService != null && mService.isPublishing())
        {
            mService.cancel();
        }
        else
        {
            Log.warn(TAG, "can not cancel upload, sid=" + sessionId);
        }
    }

    /**
     * Placeholder task for failures before a FileUploadTask exists.
     */
    private UploadTask initTask = new UploadTask()
    {
        @Override
        public String getTaskId()
        {
            return null;
        }

        @Override
        public long getTotalSize()
        {
            return 0;
        }

        @Override
        public long getCurrent()
        {
            return 0;
        }

        @Override
        public int getUploadProgress()
        {
            return 0;
        }

        @Override
        public int getPublishProgress()
        {
            return 0;
        }

        @Override
        public String getVid()
        {
            return null;
        }

        @Override
        public String getThumbUrl()
        {
            return null;
        }
    };
}
