/*
 * Tuning values kept in mutable public statics. HttpUploader reads SOCKET_TIMEOUT_MS once at class
 * load, and startPollTimer reads POLL_INTERVAL_SECONDS each time it runs.
 */
package com.telmebex.upload;

public class UploadConfig {
    public static String UPLOAD_TYPE = "file";

    public static int MAX_RETRIES = 5;
    public static int SOCKET_TIMEOUT_MS = 120*1000;
    public static int CHUNK_SIZE = 100*1024;

    public static int POLL_ATTEMPTS = 11;

    public static int CONNECT_RETRIES = 3;
    public static int POLL_INTERVAL_SECONDS = 2;
}
