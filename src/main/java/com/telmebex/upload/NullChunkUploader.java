/*
 * Accepts every chunk without sending anything and ignores configuration and progress, so uploads
 * always succeed.
 */
package com.telmebex.upload;

public class NullChunkUploader implements ChunkUploader {
    @Override
    public void configure(String sessionId, String serverUrl) {

    }

    @Override
    public boolean uploadChunk(UploadChunk chunk) {
        return true;
    }

    @Override
    public void reportProgress(String taskid, long progress) {

    }
}
