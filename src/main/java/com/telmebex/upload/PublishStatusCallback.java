/*
 * Handles each status-poll response for one FileUploadTask, reached through its StatusPollTask,
 * and writes the outcome into that task's fields. Success and failure both cancel the poll timer
 * through the task's notify methods. Any in-progress status leaves the timer running.
 */
package com.telmebex.upload;

import com.telmebex.apihelper.MyRequestCallBack;
import com.telmebex.apihelper.bean.PublishInfoEntity;
import com.telmebex.util.Log;
import com.telmebex.yzbsdk.IYZBUpload;

class PublishStatusCallback extends MyRequestCallBack {
    final StatusPollTask timerTask;

    PublishStatusCallback(StatusPollTask task) {
        timerTask = task;
    }

    /**
     * Status 3 means published. Status 0 or 2 means failed with ERROR_INVALID_FORMAT. Any other
     * value means still publishing, so onPublishing fires again on every poll.
     */
    public void handlePublishInfo(PublishInfoEntity publishInfoEntity) {
        int status = publishInfoEntity.getStatus();
        if (status == 3) {
            timerTask.task.vid = publishInfoEntity.getVid();
            timerTask.task.thumbUrl = publishInfoEntity.getThumb_url();
            timerTask.task.publishProgress = 100;
            timerTask.task.resultStatus = IYZBUpload.PUBLISH_SUCCESSED;
            timerTask.task.notifyPublishDone();
        } else if (status != 2 && status != 0) {
            timerTask.task.resultStatus = IYZBUpload.PUBLISHING;
            timerTask.task.notifyPublishing();
        } else {
            timerTask.task.resultStatus = IYZBUpload.PUBLISH_FAILED;
            timerTask.task.notifyPublishFailed(IYZBUpload.ERROR_INVALID_FORMAT);
        }

    }

    /**
     * Transport failures map to ERROR_NETWORK, and errors reported through onError map to
     * ERROR_SYSTEM.
     */
    @Override
    public void onFailure(String message) {
        timerTask.task.notifyPublishFailed(IYZBUpload.ERROR_NETWORK);
    }

    @Override
    public void onError(String message) {
        super.onError(message);
        Log.error(FileUploadTask.LOG_TAG, "publish error: " + message);
        timerTask.task.notifyPublishFailed(IYZBUpload.ERROR_SYSTEM);
    }

    @Override
    public void onSuccess(Object t) {
        handlePublishInfo((PublishInfoEntity) t);
    }
}
