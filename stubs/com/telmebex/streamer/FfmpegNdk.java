/*
 * Stand-in for the native FFmpeg/x264 RTMP library (a codec and muxer: not rebuilt here). It keeps
 * the packet queue for real, connects a TCP socket to the host and port of the RTMP URL, sends the
 * stream path as its first line, then the headers and each dequeued packet as a record
 * [type byte][pts: 8 bytes][length: 4 bytes][payload]. Send rate and connect status come from that
 * socket. Scaling copies pixels (nearest neighbour, optionally turned 90 degrees); its "H.264"
 * output is the scaled frame behind a start code and a NAL type byte, 0x65 for a key frame.
 */
package com.telmebex.streamer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;

public class FfmpegNdk {
    private static final int TYPE_VIDEO = 0;
    private static final int TYPE_AUDIO = 1;
    private static final int QUEUE_CAPACITY = 500;
    private static final int RECORD_HEADER = 'H';
    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static final class Packet {
        final int type;
        final byte[] data;
        final long pts;

        Packet(int type, byte[] data, long pts) {
            this.type = type;
            this.data = data;
            this.pts = pts;
        }
    }

    private static final ArrayDeque<Packet> queue = new ArrayDeque<Packet>();
    private static int queuedVideo = 0;
    private static int queuedAudio = 0;
    private static Socket socket;
    private static DataOutputStream out;
    private static volatile int connectStatus = 1;
    private static long bytesSent = 0;
    private static long rateBytes = 0;
    private static long rateTimeMs = 0;
    private static byte[] videoProbe = new byte[0];
    private static byte[] audioProbe = new byte[0];
    private static int encoderWidth;
    private static int encoderHeight;
    private static int encoderKbps;
    private static int keyFrameInterval = 1;
    private static long encodedFrames = 0;
    private static long frameCounter = 0;

    public static synchronized void initIfNeeded(int width, int height) {
        encoderWidth = width;
        encoderHeight = height;
    }

    /**
     * Returns 0 once connected, -1 when the URL has no host or the connection fails.
     */
    public static synchronized int startStreaming(String url, int cameraless) {
        closeSocket();
        try {
            URI uri = new URI(url);
            if (uri.getHost() == null) {
                return -1;
            }
            Socket s = new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()),
                    CONNECT_TIMEOUT_MS);
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.write((uri.getPath() + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            closeSocket();
            return -1;
        }
        connectStatus = 0;
        bytesSent = 0;
        rateBytes = 0;
        rateTimeMs = System.currentTimeMillis();
        return 0;
    }

    public static synchronized boolean writeHeaders(int audioBitrate, int videoKbps, int width,
            int height) {
        if (out == null) {
            return false;
        }
        try {
            out.writeByte(RECORD_HEADER);
            out.writeInt(audioBitrate);
            out.writeInt(videoKbps);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(videoProbe.length);
            out.write(videoProbe);
            out.writeInt(audioProbe.length);
            out.write(audioProbe);
            out.flush();
            bytesSent += 25 + videoProbe.length + audioProbe.length;
            return true;
        } catch (IOException e) {
            closeSocket();
            return false;
        }
    }

    public static synchronized boolean haveDataPackets() {
        return !queue.isEmpty();
    }

    /**
     * Sends the oldest packet: 1 for video, 2 for audio, 0 with nothing queued, -100 once the
     * connection is gone.
     */
    public static synchronized int deque() {
        Packet p = queue.poll();
        if (p == null) {
            return 0;
        }
        countOut(p);
        if (out == null) {
            return -100;
        }
        try {
            out.writeByte(p.type);
            out.writeLong(p.pts);
            out.writeInt(p.data.length);
            out.write(p.data);
            out.flush();
            bytesSent += 13 + p.data.length;
        } catch (IOException e) {
            closeSocket();
            return -100;
        }
        return p.type == TYPE_VIDEO ? 1 : 2;
    }

    public static synchronized void flushPacketQueue() {
        queue.clear();
        queuedVideo = 0;
        queuedAudio = 0;
    }

    public static synchronized void releaseData() {
        flushPacketQueue();
        closeSocket();
        videoProbe = new byte[0];
        audioProbe = new byte[0];
        encodedFrames = 0;
    }

    public static synchronized int[] getAudioBufferUse() {
        return new int[]{queuedAudio, QUEUE_CAPACITY};
    }

    public static synchronized int[] getVideoBufferUse() {
        return new int[]{queuedVideo, QUEUE_CAPACITY};
    }

    /**
     * KB/s sent since the previous call.
     */
    public static synchronized double getSendRate() {
        long now = System.currentTimeMillis();
        double rate = now > rateTimeMs ? (bytesSent - rateBytes) / 1024.0 / ((now - rateTimeMs) / 1000.0) : 0;
        rateBytes = bytesSent;
        rateTimeMs = now;
        return rate;
    }

    /**
     * 0 while the socket is connected, 1 otherwise.
     */
    public static int getConnectStatus() {
        return connectStatus;
    }

    public static synchronized void setAudioProbeData(ByteBuffer buffer, int offset, int size,
            int bitrate) {
        audioProbe = copy(buffer, size);
    }

    public static synchronized void setVideoProbeData(ByteBuffer buffer, int offset, int size,
            int kbps, int width, int height) {
        videoProbe = copy(buffer, size);
    }

    public static synchronized void setVideoProbeDataRawBuffer(byte[] data, int offset, int length,
            int kbps, int width, int height) {
        videoProbe = Arrays.copyOfRange(data, offset, offset + length);
    }

    public static synchronized void enqueuePacket(ByteBuffer buffer, int length, int type,
            int flags, long pts) {
        offer(new Packet(type, copy(buffer, length), pts));
    }

    public static synchronized void enqueuePacketRawBuffer(byte[] data, int length, int type,
            int keyFlag, long pts) {
        offer(new Packet(type, Arrays.copyOf(data, length), pts));
    }

    public static synchronized void enqueueTestPacket(ByteBuffer buffer, int length, int type,
            int flags) {
        enqueuePacket(buffer, length, type, flags, 0);
    }

    public static synchronized void incFrameCounter() {
        frameCounter++;
    }

    public static synchronized int initH264Encoder(int width, int height, int kbps, int fps,
            int keyInterval) {
        if (width <= 0 || height <= 0) {
            return -1;
        }
        encoderWidth = width;
        encoderHeight = height;
        encoderKbps = kbps;
        keyFrameInterval = Math.max(1, keyInterval);
        encodedFrames = 0;
        return 0;
    }

    public static synchronized void updateVideoBitrate(int kbps, int fps) {
        encoderKbps = kbps;
    }

    /**
     * Writes an SPS (type 0x67, carrying the size and bitrate) and a PPS (type 0x68) NAL unit.
     */
    public static synchronized int getSPSandPPS(byte[] buffer) {
        ByteBuffer b = ByteBuffer.wrap(buffer);
        b.put(new byte[]{0, 0, 0, 1, 0x67}).putShort((short) encoderWidth)
                .putShort((short) encoderHeight).putInt(encoderKbps);
        b.put(new byte[]{0, 0, 0, 1, 0x68});
        return b.position();
    }

    /**
     * "Encodes" one frame into dst: start code, NAL type, then the scaled pixels as far as dst
     * holds them. Returns the bytes written, or 0 when the source is too short.
     */
    public static synchronized int scaleAndRotateFrame(byte[] src, int srcWidth, int srcHeight,
            int rotate, byte[] dst, int dstWidth, int dstHeight, int format, int mirror, long pts) {
        byte[] pixels = new byte[dstWidth * dstHeight * 3 / 2];
        if (scale(src, srcWidth, srcHeight, rotate == 1, pixels, dstWidth, dstHeight) <= 0) {
            return 0;
        }
        boolean key = encodedFrames % keyFrameInterval == 0;
        encodedFrames++;
        byte[] header = {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)};
        System.arraycopy(header, 0, dst, 0, header.length);
        int n = Math.min(pixels.length, dst.length - header.length);
        System.arraycopy(pixels, 0, dst, header.length, n);
        return header.length + n;
    }

    public static synchronized int scaleAndRotateFrameOnly(byte[] src, int srcWidth, int srcHeight,
            int rotate, byte[] dst, int dstWidth, int dstHeight, int format, int mirror) {
        return scale(src, srcWidth, srcHeight, rotate == 1, dst, dstWidth, dstHeight);
    }

    /**
     * Nearest-neighbour scaling of an NV21 frame, turned 90 degrees clockwise when rotate is set.
     */
    private static int scale(byte[] src, int srcWidth, int srcHeight, boolean rotate, byte[] dst,
            int dstWidth, int dstHeight) {
        int ySize = srcWidth * srcHeight;
        if (src.length < ySize * 3 / 2 || dst.length < dstWidth * dstHeight * 3 / 2) {
            return 0;
        }
        int viewWidth = rotate ? srcHeight : srcWidth;
        int viewHeight = rotate ? srcWidth : srcHeight;
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                int vx = x * viewWidth / dstWidth;
                int vy = y * viewHeight / dstHeight;
                int sx = rotate ? vy : vx;
                int sy = rotate ? srcHeight - 1 - vx : vy;
                dst[y * dstWidth + x] = src[sy * srcWidth + sx];
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = ySize + (sy / 2) * srcWidth + (sx / 2) * 2;
                    int d = dstWidth * dstHeight + (y / 2) * dstWidth + x;
                    dst[d] = src[uv];
                    dst[d + 1] = src[uv + 1];
                }
            }
        }
        return dstWidth * dstHeight * 3 / 2;
    }

    private static void offer(Packet p) {
        if (queue.size() >= QUEUE_CAPACITY) {
            return;
        }
        queue.add(p);
        if (p.type == TYPE_VIDEO) {
            queuedVideo++;
        } else {
            queuedAudio++;
        }
    }

    private static void countOut(Packet p) {
        if (p.type == TYPE_VIDEO) {
            queuedVideo--;
        } else {
            queuedAudio--;
        }
    }

    private static byte[] copy(ByteBuffer buffer, int length) {
        byte[] data = new byte[Math.max(0, length)];
        buffer.duplicate().get(data, 0, data.length);
        return data;
    }

    private static void closeSocket() {
        connectStatus = 1;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }
}
