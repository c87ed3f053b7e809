/*
 * Contract for chunk uploads: configure once, upload each chunk, report progress.
 */
package com.telmebex.upload;

public interface ChunkUploader {
    void configure(String sessionId, String serverUrl);
    boolean uploadChunk(UploadChunk chunk);
    void reportProgress(String taskid, long progress);
}
