/*
 * Uploads one file in fixed-size chunks on a background thread, then asks the server to finish the
 * upload and polls for its publish status. start() resets the byte count and launches UploadLoop.
 * UploadLoop reads each chunk by index through readChunk and hands it to the uploader. After the
 * last chunk is accepted, submitUploadComplete stores the returned taskId, fires onUploadDone and
 * starts a Timer running StatusPollTask. PublishStatusCallback writes vid, thumbUrl,
 * publishProgress and resultStatus back into this object's package-private fields. Listener
 * callbacks come from the upload thread, the timer thread and the ApiHelper callbacks.
 */
package com.telmebex.upload;

import android.content.Context;
import android.text.TextUtils;

import com.telmebex.apihelper.ApiHelper;
import com.telmebex.apihelper.JsonParserUtil;
import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.util.SdkUtil;
import com.telmebex.util.Log;
import com.telmebex.yzbsdk.IYZBUpload;
import com.telmebex.yzbsdk.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Timer;

import org.json.JSONObject;

public class FileUploadTask implements UploadTask {
    /**
     * PublishStatusCallback also logs under this tag, whose text is the inner loop class's simple
     * name, "UploadLoop".
     */
    static final String LOG_TAG = UploadLoop.class.getSimpleName();
    private RandomAccessFile fileAccessor;

    /**
     * Null until the upload-complete response supplies it; StatusPollTask sends it with every
     * status request.
     */
    String taskId;
    private File file;
    private String sessionId;
    private long uploadedBytes;
    private long totalSize;

    private static final int STATE_IDLE = 0;
    private static final int STATE_UPLOADING = 1;
    private static final int STATE_PUBLISHING = 2;
    private static final int STATE_DONE = 3;

    /**
     * vid, thumbUrl and publishProgress are set by PublishStatusCallback only when a poll reports
     * status 3.
     */
    String vid;
    String thumbUrl;
    int publishProgress = 0;
    /**
     * Stays PUBLISH_INVALID until the first poll response moves it to PUBLISHING,
     * PUBLISH_SUCCESSED or PUBLISH_FAILED.
     */
    int resultStatus = IYZBUpload.PUBLISH_INVALID;
    private boolean publishing = false;
    String appSecret;
    Context context;
    String appId;

    private IYZBUpload.UploadListener listener;

    /**
     * Assigned by the field initializer, which runs before the constructor body, so the configure
     * call at the end of the constructor finds it set.
     */
    private ChunkUploader uploader = new HttpUploader();
    private Thread readThread;
    private int chunkSize;
    private String accessToken;

    /**
     * Non-null while polling is active. startPollTimer returns early when a timer already exists,
     * and cancelPollTimer nulls it so a later start can create a fresh one.
     */
    private Timer pollTimer = null;

    /**
     * Volatile because cancel writes it from the caller's thread while UploadLoop reads it before
     * each chunk. Clearing it stops the loop before the next chunk is read.
     */
    private volatile boolean uploading = false;

    public void setListener(IYZBUpload.UploadListener listener) {
        this.listener = listener;
    }

    public void setAppCredentials(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public void start() {
        startReadThread();
    }

    /**
     * totalSize is taken once. If the file cannot be opened, the error is printed and fileAccessor
     * stays null; the upload then fails with 10007.
     */
    public FileUploadTask(File file, String sessionId, String accessToken, int chunkSize, Context context) {
        this.file = file;
        this.totalSize = this.file.length();
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.chunkSize = chunkSize;
        this.context = context;
        try {
            this.fileAccessor = new RandomAccessFile(this.file, "r");
            fileAccessor.seek(0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs whether or not the file opened, so the uploader is configured even when the loop
        // will fail at once.
        uploader.configure(sessionId, accessToken);
    }

    public void stopPublishing() {
        publishing = false;
    }

    /**
     * The flags are cleared before the join so the loop exits at its next check instead of
     * blocking the join indefinitely. The join still waits for any chunk already being sent.
     * Cancellation is reported only after the thread has ended. The poll timer is left as it is.
     */
    public void cancel() {
        publishing = false;
        uploading = false;
        stopReadThread();
        notifyUploadCancelled();
    }

    public boolean isPublishing() {
        return publishing;
    }

    /**
     * Answers only for the task id this upload received. A null argument throws
     * NullPointerException from equals.
     */
    public int getStatusOf(String taskId) {
        if (taskId.equals(this.taskId)) {
            return resultStatus;
        }
        return IYZBUpload.PUBLISH_INVALID;
    }

    /**
     * Blocks the caller until the loop returns. If the wait is interrupted, readThread stays set.
     */
    private void stopReadThread() {
        try {
            if (readThread != null && readThread.isAlive()) {
                Log.info(LOG_TAG, "stop upload: joining mReadThread");
                readThread.join();
                readThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * uploadedBytes is reset before the first onUploading, so listeners see 0 bytes. uploading is
     * set before the thread starts, so the loop's first check passes.
     */
    private void startReadThread() {
        uploadedBytes = 0;
        notifyUploading();
        uploading = true;
        readThread = new Thread(new UploadLoop());
        readThread.start();
    }

    private UploadChunk readChunk(int chunkIndex) {
        UploadChunk chunk = new UploadChunk();
        byte buf[] = new byte[chunkSize];
        // The product is computed in long, because in int, index 30000 times 102400 bytes
        // (3,072,000,000) would overflow.
        long offset = (long) chunkIndex * chunkSize;

        try {
            fileAccessor.seek(offset);
            int n = fileAccessor.read(buf);
            // Only the last chunk can be short. For a 256000-byte file with 102400-byte chunks,
            // index 2 reads 51200 bytes, and the buffer is trimmed to that length so the length
            // and hash match the real data.
            if (n != chunkSize) {
                buf = Arrays.copyOf(buf, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        chunk.setData(buf);
        chunk.setIndex(chunkIndex);
        chunk.setFileName(file.getName() + "." + chunkIndex);
        chunk.setHash(SdkUtil.md5Hex(buf));

        return chunk;
    }

    /**
     * The index advances only after a chunk is accepted. The first rejected chunk ends the loop,
     * and so does cancel. The file is closed when the loop ends.
     */
    public class UploadLoop implements Runnable {
        @Override
        public void run() {
            // Set only when the constructor could not open the file. Returns without reaching the
            // close below.
            if (fileAccessor == null) {
                notifyUploadFailed(IYZBUpload.ERROR_FILE_NOT_EXIST);
                return;
            }
            int i = 0;
            // Recomputed from the file's current length. For an empty file it is 0, so the body
            // never runs, no completion request is sent and no done or failed callback fires.
            int totalChunks = getChunkCount();
            while (uploading && i < totalChunks) {
                UploadChunk chunk = readChunk(i);
                if (chunk == null) {
                    // retry the same chunk after a short pause
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                Log.debug(LOG_TAG, "upload file: " + chunk.getFileName());
                if (uploader.uploadChunk(chunk)) {
                    // The actual chunk length is added, so after the short last chunk the total
                    // equals the file length.
                    uploadedBytes += chunk.getData().length;
                    notifyUploading();

                    // Completion is requested only after the final chunk is accepted, and the loop
                    // ends there without incrementing.
                    if (i == totalChunks - 1) {
                        // upload completed.
                        submitUploadComplete();
                        break;
                    }
                    i++;
                } else {
                    Log.error(LOG_TAG, "upload failed, just notify failed");
                    // A rejected chunk is not retried; the upload ends with ERROR_NETWORK.
                    notifyUploadFailed(IYZBUpload.ERROR_NETWORK);

                    SdkUtil.writeBytesToFile(chunk.getData(), "/storage/emulated/0/badhash");
                    break;
                }
            }
            try {
                // Reached after success, after a rejected chunk and after cancel, so the file is
                // released in each of these cases.
                fileAccessor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delay and period are both POLL_INTERVAL_SECONDS*1000. With the default of 2, the first
     * status request goes out 2000 ms after the upload is done and then every 2000 ms.
     */
    private void startPollTimer() {
        if (pollTimer != null)
            return;
        pollTimer = new Timer();
        pollTimer.schedule(new StatusPollTask(this),
                UploadConfig.POLL_INTERVAL_SECONDS*1000,
                UploadConfig.POLL_INTERVAL_SECONDS*1000);
    }

    private void cancelPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    private void notifyUploading() {
        if (listener != null) {
            listener.onUploading(this);
        }
    }

    /**
     * Stops any polling first, so no further status callbacks follow a failure.
     */
    private void notifyUploadFailed(int reason) {
        cancelPollTimer();
        if (listener != null) {
            listener.onUploadFailed(this, reason);
        }
    }

    private void notifyUploadDone() {
        stopPublishing();
        publishing = false;
        if (listener != null) {
            listener.onUploadDone(this);
        }
    }

    private void notifyUploadCancelled() {
        if (listener != null) {
            listener.onUploadCancelled(this);
        }
    }

    /**
     * Sets publishing before the listener runs, so isPublishing is already true inside
     * onPublishing.
     */
    final void notifyPublishing() {
        publishing = true;
        if (listener != null) {
            listener.onPublishing(this);
        }
    }

    final void notifyPublishFailed(int errorCode) {
        cancelPollTimer();
        if (listener != null) {
            listener.onPublishFailed(this, errorCode);
        }
    }

    final void notifyPublishDone() {
        cancelPollTimer();
        if (listener != null) {
            listener.onPublishDone(this);
        }
    }

    /**
     * The MD5 of the whole file is computed on the upload thread before the request is made.
     * reportProgress receives the chunk count, not a byte count.
     */
    private void submitUploadComplete() {
        uploader.reportProgress(file.getName(), getChunkCount());

        ApiHelper.getInstance(context).uploadComplete(accessToken, sessionId, SdkUtil.md5Hex(file), new MyRequestCallBack() {
                    public void handleResponse(String response) {
                        if(!TextUtils.isEmpty(response)){
                            // The task id sits inside the result-info object of the response JSON,
                            // under the key "taskid".
                            JSONObject json = JsonParserUtil.getJsonObject(JsonParserUtil.getResultInfo(JsonParserUtil.getJsonObject(response)));
                            taskId = JsonParserUtil.getString(json, "taskid");
                            // onUploadDone fires before the timer starts, so the listener hears of
                            // completion before any publish callback.
                            notifyUploadDone();
                            startPollTimer();
                        }else{
                            // A null or empty body is treated as a server-side failure, not a
                            // network one.
                            notifyUploadFailed(IYZBUpload.ERROR_SYSTEM);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        super.onError(message);
                        Log.error(LOG_TAG, "upload failed: " + message);
                        notifyUploadFailed(IYZBUpload.ERROR_NETWORK);
                    }

                    @Override
                    public void onFailure(String error) {
                        notifyUploadFailed(IYZBUpload.ERROR_NETWORK);
                    }

                    @Override
                    public void onSuccess(Object responseBody) {
                        // The response body is expected to be a String. Any other type throws
                        // ClassCastException here.
                        handleResponse((String) responseBody);
                    }
                }
        );
    }

    /**
     * Ceiling division. For 256000 bytes in 102400-byte chunks: 256000/102400 is 2, the remainder
     * 51200 is non-zero, so 3 chunks. A chunkSize of 0 throws ArithmeticException.
     */
    protected int getChunkCount() {
        long flen = file.length();
        return (int) (flen / chunkSize + (flen % chunkSize == 0 ? 0 : 1));
    }

    @Override
    public String getTaskId() {
        return taskId;
    }

    @Override
    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public long getCurrent() {
        return uploadedBytes;
    }

    @Override
    public int getUploadProgress() {
        // The multiplication happens in long before the division, so partial progress is not
        // truncated to 0. For example, 51200 of 256000 gives 5120000/256000 = 20. A totalSize of 0
        // throws ArithmeticException.
        return (int) (uploadedBytes*100 / totalSize);
    }

    @Override
    public int getPublishProgress() {
        return publishProgress;
    }

    @Override
    public String getVid() {
        return vid;
    }

    @Override
    public String getThumbUrl() {
        return thumbUrl;
    }
}
