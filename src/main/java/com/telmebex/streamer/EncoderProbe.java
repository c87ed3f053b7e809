package com.telmebex.streamer;

import com.telmebex.util.SdkUtil;

/**
 * Prepares frames for the encoder's input.
 */
public class EncoderProbe {

    /**
     * Pads a raw width x height NV21 frame with SdkUtil.padToBlock. A frame of any other length
     * has been padded already and is returned unchanged.
     */
    public static byte[] padImage(byte[] frame, int width, int height) {
        if (frame.length != width * height * 3 / 2) {
            return frame;
        }
        return SdkUtil.padToBlock(frame);
    }
}
