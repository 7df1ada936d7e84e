// Stand-in for the face algorithm library's face service: judges a frame by its brightness alone.
package com.dtf.toyger.base.face;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class ToygerFaceService {
    /**
     * Tip 8 with the liveness state (0 none, 6 photinus) when a frame is too dark or too bright,
     * tip 100 while the photinus colours run; a usable frame after them is captured.
     */
    public interface Callback {
        void onResult(int tipCode, int state);

        void onPhotinusBegin();

        void onPhotinusColor(int color);

        void onPhotinusEnd();

        void onPhotinusInterrupt();

        /**
         * The captured frame's luminance as a grey BMP image.
         */
        void onCaptured(byte[] image);
    }

    static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF};

    public final Map<Integer, String> nativeState = new HashMap<>();
    public final Map config = new HashMap();
    final boolean photinus;
    final Callback callback;
    int colorIndex;
    boolean captured;

    public ToygerFaceService(boolean photinus, Callback callback) {
        this.photinus = photinus;
        this.callback = callback;
    }

    public void setConfig(Map map) {
        config.clear();
        config.putAll(map);
    }

    public void updateNativeState(int code, String value) {
        nativeState.put(code, value);
    }

    public void reset() {
        nativeState.clear();
        colorIndex = 0;
        captured = false;
    }

    /**
     * Takes one NV21 frame; its first width * height bytes are the luminance.
     */
    public void processImage(byte[] frame, int width, int height) {
        if (captured) {
            return;
        }
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += frame[i] & 0xFF;
        }
        long brightness = sum / (width * height);
        boolean inPhotinus = photinus && colorIndex < COLORS.length;
        int state = inPhotinus ? 6 : 0;
        if (brightness < 50 || brightness > 230) {
            if (inPhotinus && colorIndex > 0) {
                colorIndex = 0;
                callback.onPhotinusInterrupt();
            }
            callback.onResult(8, state);
        } else if (inPhotinus) {
            if (colorIndex == 0) {
                callback.onPhotinusBegin();
            }
            callback.onResult(100, state);
            callback.onPhotinusColor(COLORS[colorIndex++]);
            if (colorIndex == COLORS.length) {
                callback.onPhotinusEnd();
            }
        } else {
            captured = true;
            callback.onResult(0, state);
            callback.onCaptured(toBmp(frame, width, height));
        }
    }

    static byte[] toBmp(byte[] frame, int width, int height) {
        int row = (width + 3) & ~3;
        ByteBuffer out = ByteBuffer.allocate(1078 + row * height).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) 'B').put((byte) 'M').putInt(out.capacity()).putInt(0).putInt(1078);
        out.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(row * height).putInt(2835).putInt(2835).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            out.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        // rows bottom-up, each padded to four bytes
        for (int y = height - 1; y >= 0; y--) {
            out.put(frame, y * width, width);
            out.position(out.position() + row - width);
        }
        return out.array();
    }
}
