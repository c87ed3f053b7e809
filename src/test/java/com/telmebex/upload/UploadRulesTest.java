package com.telmebex.upload;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmebex.SdkHost;
import com.telmebex.apihelper.bean.PublishInfoEntity;
import com.telmebex.yzbsdk.UploadTest;
import com.telmebex.yzbsdk.YZBUpload;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    /**
     * JUnit builds a new test instance per test, so each test starts with empty records.
     */
    private final UploadTest.Events events = new UploadTest.Events();

    private FileUploadTask task(int size, int chunkSize, String sid) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Named by size, so tasks of different sizes use different files.
        File file = new File(context.getCacheDir(), "f" + size);
        Files.write(file.toPath(), new byte[size]);
        String host = SdkHost.server().apiHost().replace("/sdk/v1/", "/upload");
        FileUploadTask task = new FileUploadTask(file, sid, host, chunkSize, context);
        task.setListener(events);
        return task;
    }

    @Test
    public void chunkCountRoundsUpAndEmptyFileHasNone() throws Exception {
        // 250,000 / 102,400 is about 2.44, rounded up to 3; 204,800 splits exactly into 2; an
        // empty file has no chunks.
        assertEquals(3, task(250_000, 102_400, "s").getChunkCount());
        assertEquals(2, task(204_800, 102_400, "s").getChunkCount());
        assertEquals(0, task(0, 102_400, "s").getChunkCount());
    }

    @Test
    public void refusedChunkStopsTheLoop() throws Exception {
        // Three chunks of up to 40,000 bytes; the server refuses the first because it does not
        // know the sid.
        FileUploadTask task = task(100_000, 40_000, "unknown-sid");
        task.start();
        idleUntil(() -> events.names.contains("uploadFailed:10001"), 5000);
        // Gives a loop that kept going time to report more, so the exact lists below show it
        // stopped after one failure with progress 0.
        Thread.sleep(100);
        assertEquals(List.of("uploadFailed:10001"), events.names);
        assertEquals(List.of(0), events.progress);
    }

    @Test
    public void refusedChunksHandTheirConnectionsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "refused");
        Files.write(file.toPath(), new byte[10]);
        // A path the server does not serve, so every chunk is refused; the test passes once all
        // three tasks have reported.
        String host = SdkHost.server().apiHost().replace("/sdk/v1/", "/nowhere");
        for (int i = 0; i < 3; i++) {
            FileUploadTask task = new FileUploadTask(file, "s", host, 10, context);
            task.setListener(events);
            task.start();
        }
        idleUntil(() -> events.names.size() == 3, 5000);
    }

    @Test
    public void cancelEndsTheUploadBeforeItsLastChunk() throws Exception {
        SdkHost.server();
        YZBUpload upload = YZBUpload.getInstance(RuntimeEnvironment.getApplication());
        upload.registerApp(SdkHost.KEY, SdkHost.SECRET);
        upload.init("1001", events);
        idleUntil(() -> events.token != null, 5000);
        // 1,000-byte chunks make 100 of them, so the cancel comes well before the last one.
        FileUploadTask task = task(100_000, 1_000, events.token);
        task.start();
        task.cancel();
        assertTrue(task.getCurrent() < 100_000);
        assertEquals(List.of("init", "cancelled"), events.names);
    }

    @Test
    public void fileThatCannotBeOpenedFailsTheUpload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A directory in place of a file cannot be read as one, failing with 10007 before the
        // unreachable host matters.
        File dir = new File(context.getCacheDir(), "dir");
        dir.mkdirs();
        Files.write(new File(dir, "entry").toPath(), new byte[10]);
        FileUploadTask task = new FileUploadTask(dir, "s", "http://127.0.0.1:1/upload", 10, context);
        task.setListener(events);
        task.start();
        idleUntil(() -> events.names.contains("uploadFailed:10007"), 5000);
    }

    @Test
    public void publishStatusMapsToDoneFailedOrPublishing() throws Exception {
        FileUploadTask task = task(10, 10, "s");
        // Set directly so the callback records statuses under "t1".
        task.taskId = "t1";
        PublishStatusCallback callback = new PublishStatusCallback(new StatusPollTask(task));
        // Status 1 maps to task state 0, status 0 to 1, and 3 to 2 with vid and progress 100; in
        // order the events are publishing, 10002 for statuses 0 and 2, publishDone, then 10004 for
        // onError and 10001 for onFailure.
        callback.parseGson("{\"status\":1}", PublishInfoEntity.class);
        assertEquals(0, task.getStatusOf("t1"));
        callback.parseGson("{\"status\":0}", PublishInfoEntity.class);
        assertEquals(1, task.getStatusOf("t1"));
        callback.parseGson("{\"status\":2}", PublishInfoEntity.class);
        callback.parseGson("{\"status\":3,\"vid\":\"v9\",\"thumb_url\":\"http://t/v9.jpg\"}",
                PublishInfoEntity.class);
        assertEquals(2, task.getStatusOf("t1"));
        assertEquals("v9", task.getVid());
        assertEquals(100, task.getPublishProgress());
        callback.onError("E_PARAM");
        callback.onFailure("timeout");
        assertEquals(List.of("publishing", "publishFailed:10002", "publishFailed:10002", "publishDone",
                "publishFailed:10004", "publishFailed:10001"), events.names);
    }
}
