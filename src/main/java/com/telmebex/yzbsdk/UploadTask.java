package com.telmebex.yzbsdk;

/**
 * 上传任务的实体对象，里面包含了上传相关信息
 */
public interface UploadTask {

    /**
     * Sizes are in bytes. Upload and publish each report their own percentage.
     */
    String getTaskId();

    /**
     * 获取文件总大小
     *
     * @return 以字节为单位
     */

    long getTotalSize();

    /**
     * 获取当前已经上传的文件大小
     *
     * @return 以字节为单位
     */
    long getCurrent();

    /**
     * 获取上传进度信息
     *
     * @return 百分比的值
     */
    int getUploadProgress();

    /**
     * 获取发布进度信息
     *
     * @return 百分比的值
     */
    int getPublishProgress();

    String getVid();

    /**
     * 缩略图的链接
     */
    String getThumbUrl();

}
