/*
 * Stand-in for the native ijkplayer media player (a decoder and renderer: not rebuilt here). It
 * opens the data source, a file path or an http(s) URL, in prepareAsync and reports prepared or an
 * I/O error; while playing it reads the source through, one chunk per 10 ms of play time, and
 * reports completion at its end. It reports buffering start and end around a read that has to wait
 * for data before the end of the source, as the first read always does. Callbacks arrive on the
 * main looper.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IjkMediaPlayer implements IMediaPlayer {
    private static final int CHUNK_BYTES = 16 * 1024;
    private static final int CHUNK_MS = 10;

    /**
     * Callbacks always go to the main looper here, whereas the library's player uses the looper of
     * the thread that creates it when that thread has one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    private String path;
    private InputStream input;
    private long length;
    private long readBytes;
    private Thread reader;
    private volatile boolean playing = false;
    private volatile boolean released = false;
    private volatile long positionMs = 0;
    private volatile long seekToMs = -1;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;

    /**
     * Loads nothing in this stub, whereas the library loads its native player libraries here.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void prepareAsync() {
        reader = new Thread(this::readSource, "IjkMediaPlayer");
        reader.setDaemon(true);
        reader.start();
    }

    private InputStream open() throws IOException {
        if (path == null) {
            throw new IOException("no data source");
        }
        readBytes = 0;
        if (path.startsWith("http://") || path.startsWith("https://")) {
            URLConnection connection = new URL(path).openConnection();
            InputStream in = connection.getInputStream();
            length = connection.getContentLengthLong();
            return in;
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        InputStream in = new FileInputStream(file);
        length = file.length();
        return in;
    }

    private void readSource() {
        try {
            input = open();
        } catch (IOException e) {
            postIoError();
            return;
        }
        post(() -> {
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(this);
            }
        });
        byte[] buffer = new byte[CHUNK_BYTES];
        boolean firstRead = true;
        try {
            while (!released) {
                synchronized (lock) {
                    while (!playing && !released) {
                        lock.wait();
                    }
                }
                if (released) {
                    break;
                }
                if (seekToMs >= 0) {
                    long target = seekToMs;
                    seekToMs = -1;
                    input.close();
                    input = open();
                    // Seeks by byte offset at 16 KiB per 10 ms, whereas the library seeks by media
                    // time: a target of 25 ms skips 2 chunks (32768 bytes) while the position
                    // reads 25.
                    readBytes = input.skip(target / CHUNK_MS * CHUNK_BYTES);
                    positionMs = target;
                }
                boolean waits = (length < 0 || readBytes < length)
                        && (firstRead || input.available() == 0);
                firstRead = false;
                if (waits) {
                    postInfo(MEDIA_INFO_BUFFERING_START);
                }
                int n = input.read(buffer);
                if (waits) {
                    postInfo(MEDIA_INFO_BUFFERING_END);
                }
                if (n < 0) {
                    playing = false;
                    post(() -> {
                        if (onCompletionListener != null) {
                            onCompletionListener.onCompletion(this);
                        }
                    });
                    synchronized (lock) {
                        while (!playing && !released && seekToMs < 0) {
                            lock.wait();
                        }
                    }
                    continue;
                }
                readBytes += n;
                // Play time here grows by 10 ms per chunk read, whatever the stream holds, whereas
                // the library reports the decoded position.
                positionMs += CHUNK_MS;
                Thread.sleep(CHUNK_MS);
            }
        } catch (IOException e) {
            postIoError();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void postIoError() {
        post(() -> {
            if (onErrorListener != null) {
                onErrorListener.onError(this, MEDIA_ERROR_IO, 0);
            }
        });
    }

    private void postInfo(int what) {
        post(() -> {
            if (onInfoListener != null) {
                onInfoListener.onInfo(this, what, 0);
            }
        });
    }

    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (!released) {
                r.run();
            }
        });
    }

    @Override
    public void start() {
        synchronized (lock) {
            playing = true;
            lock.notifyAll();
        }
    }

    @Override
    public void pause() {
        playing = false;
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public void release() {
        synchronized (lock) {
            released = true;
            playing = false;
            lock.notifyAll();
        }
    }

    @Override
    public void seekTo(long msec) {
        synchronized (lock) {
            seekToMs = msec;
            lock.notifyAll();
        }
    }

    @Override
    public long getCurrentPosition() {
        return seekToMs >= 0 ? seekToMs : positionMs;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }
}
