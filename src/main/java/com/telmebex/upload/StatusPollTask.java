/*
 * Timer task that, on each tick, requests upload status for the task's taskId using its app
 * credentials.
 */
package com.telmebex.upload;

import com.telmebex.apihelper.ApiHelper;

import java.util.TimerTask;

class StatusPollTask extends TimerTask {
    final FileUploadTask task;

    StatusPollTask(FileUploadTask _task) {
        task = _task;
    }

    @Override
    public void run() {
        // A new callback is created on every tick.
        ApiHelper.getInstance(task.context).sdkGetUploadStatus(task.appId, task.appSecret, task.taskId, new PublishStatusCallback(this));
    }

}
