/*
 * Loads the native library image-help when the class is first initialized, and declares its native
 * bitmap and YUV-to-RGBA conversion calls.
 */
package cn.talralia.scan.code;

import android.graphics.Bitmap;

public class NativeSdk {

    static {
        System.loadLibrary("image-help");
    }

    public static native Bitmap createBitmap(Bitmap sourceBitmap, int x, int y, int scaleWidth, int scaleHeight);

    /**
     * 把摄像头的yuv420p数据转为rgba数据
     */
    public static native void yuv420p2Rgba(byte[] ydata, int yw, int ywx, byte[] rgba);
}
