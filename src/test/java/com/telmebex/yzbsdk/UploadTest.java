/*
 * Exercises YZBUpload against the stub server. It covers failures before and during init, a
 * chunked upload of a 200000-byte random file followed by publishing, publish status queries,
 * cancelling an unknown id, and two uploads started close together. Events turns every callback
 * into a string or a progress value in CopyOnWriteArrayLists. That lets the test thread read the
 * lists while callbacks append to them.
 */
package com.telmebex.yzbsdk;

import static com.telmebex.SdkHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmebex.SdkHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** Records each callback as "name:code" and the progress of every onUploading. */
    public static final class Events implements IYZBUpload.UploadListener, IYZBUpload.InitListener {
        public final List<String> names = new CopyOnWriteArrayList<>();
        public final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * This holds the latest UploadTask passed to onUploading or onUploadDone, so it is the
         * finished task once "uploadDone" is recorded.
         */
        final AtomicReference<UploadTask> task = new AtomicReference<>();
        public volatile String token;

        @Override
        public void onSuccess(String token) {
            this.token = token;
            names.add("init");
        }

        @Override
        public void onFailed(int errorCode, String msg) {
            names.add("initFailed:" + errorCode);
        }

        @Override
        public void onUploading(UploadTask t) {
            task.set(t);
            progress.add(t.getUploadProgress());
        }

        @Override
        public void onUploadFailed(UploadTask t, int errorCode) {
            names.add("uploadFailed:" + errorCode);
        }

        @Override
        public void onUploadDone(UploadTask t) {
            task.set(t);
            names.add("uploadDone");
        }

        @Override
        public void onUploadCancelled(UploadTask t) {
            names.add("cancelled");
        }

        @Override
        public void onPublishing(UploadTask t) {
            names.add("publishing");
        }

        @Override
        public void onPublishFailed(UploadTask t, int errorCode) {
            names.add("publishFailed:" + errorCode);
        }

        @Override
        public void onPublishDone(UploadTask t) {
            names.add("publishDone");
        }
    }

    @Test
    public void uploadsInChunksAndPublishes() throws Exception {
        SdkHost.server();
        Context context = RuntimeEnvironment.getApplication();
        YZBUpload upload = YZBUpload.getInstance(context);
        Events events = new Events();
        File file = new File(context.getCacheDir(), "clip.mp4");
        byte[] bytes = new byte[200_000];
        new Random(7).nextBytes(bytes);
        Files.write(file.toPath(), bytes);

        // An upload before any init fails with 10006, and init with a wrong secret fails with
        // 10000. Both land in events, which the wait for two names covers.
        upload.upload(file.getPath(), events);
        upload.registerApp(SdkHost.KEY, "wrong");
        upload.init("1001", events);
        idleUntil(() -> events.names.size() == 2, 5000);

        upload.registerApp(SdkHost.KEY, SdkHost.SECRET);
        Events started = new Events();
        upload.init("1001", started);
        idleUntil(() -> started.names.contains("init"), 5000);
        // A path with no file behind it fails with 10007, which becomes the third name in the
        // asserted list.
        upload.upload(file.getPath() + ".missing", events);
        assertEquals(List.of("uploadFailed:10006", "initFailed:10000", "uploadFailed:10007"), events.names);

        upload.upload(file.getPath(), started);
        idleUntil(() -> started.names.contains("uploadDone"), 10000);
        String taskId = started.task.get().getTaskId();
        assertNotNull(taskId);
        // Random(7) makes the file contents repeatable. The progress values match 65536-byte
        // chunks with the percentage rounded down: 65536/200000 gives 32, 131072 gives 65, 196608
        // gives 98, then 100.
        assertEquals(List.of(0, 32, 65, 98, 100), started.progress);
        idleUntil(() -> started.names.contains("publishing"), 10000);
        // Publish status is 0 while publishing and 2 once done, and an unknown task id gives -1.
        assertEquals(0, upload.getPublishStatus(taskId));
        idleUntil(() -> started.names.contains("publishDone"), 10000);
        assertEquals(2, upload.getPublishStatus(taskId));
        assertEquals(-1, upload.getPublishStatus("other-task"));

        UploadTask done = started.task.get();
        assertNotNull(done.getThumbUrl());
        // The server stored exactly the file's bytes under the task's vid.
        assertArrayEquals(bytes, SdkHost.server().videoData(done.getVid()));

        // Cancelling an id that matches no task fires no cancelled callback.
        upload.cancelUpload("other-sid");
        assertTrue(!started.names.contains("cancelled"));

        // A second upload before the first one's init reply: each reply keeps its own file.
        Events first = new Events();
        Events second = new Events();
        upload.init("1002", first);
        idleUntil(() -> first.names.contains("init"), 5000);
        File small = new File(context.getCacheDir(), "small.mp4");
        Files.write(small.toPath(), new byte[1000]);
        upload.upload(small.getPath(), first);
        upload.upload(file.getPath(), second);
        // The second upload is queued right after the first, before the first has a reply. Each
        // task's total size (1000 and 200000) shows that each one kept its own file.
        idleUntil(() -> first.names.size() > 1 && second.names.size() > 0, 10000);
        assertEquals(1000, first.task.get().getTotalSize());
        assertEquals(bytes.length, second.task.get().getTotalSize());
    }
}
