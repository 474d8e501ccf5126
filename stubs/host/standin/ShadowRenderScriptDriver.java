// Stands in for the RenderScript driver (the native side of android.renderscript), which Robolectric
// lacks: enough of it for HwsDecode, whose ScriptIntrinsicYuvToRGB turns NV21 into RGBA for real.
package standin;

import android.graphics.Bitmap;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends Robolectric's shadow, which creates the context. Types and allocations get ids of their
 * own; every script is taken for the YUV-to-RGB intrinsic.
 */
@Implements(RenderScript.class)
public class ShadowRenderScriptDriver extends ShadowRenderScript {
    private long nextId = 1;
    /** x and y of each type and of each allocation made from one. */
    private final Map<Long, int[]> sizes = new HashMap<>();
    private final Map<Long, byte[]> bytes = new HashMap<>();
    /** ARGB pixels of each output allocation. */
    private final Map<Long, int[]> pixels = new HashMap<>();
    /** The input allocation of each script. */
    private final Map<Long, Long> inputs = new HashMap<>();

    @Implementation
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        sizes.put(++nextId, new int[]{x, y});
        return nextId;
    }

    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        sizes.put(++nextId, sizes.get(type));
        return nextId;
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        bytes.put(id, ((byte[]) d).clone());
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long id, int slot, long val) {
        inputs.put(id, val);
    }

    /**
     * NV21 (the Y plane, then V and U for each 2x2 block) to ARGB, with the BT.601 video-range
     * factors of the intrinsic.
     */
    @Implementation
    protected void rsnScriptForEach(long con, long id, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        byte[] yuv = bytes.get(inputs.get(id));
        int width = sizes.get(aout)[0], height = sizes.get(aout)[1];
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x & ~1);
                int l = 1192 * Math.max(0, (yuv[y * width + x] & 0xff) - 16);
                int v = (yuv[uv] & 0xff) - 128, u = (yuv[uv + 1] & 0xff) - 128;
                argb[y * width + x] = 0xff000000 | clamp(l + 1634 * v) << 16 | clamp(l - 833 * v - 400 * u) << 8 | clamp(l + 2066 * u);
            }
        }
        pixels.put(aout, argb);
    }

    private static int clamp(int c) {
        return Math.min(255, Math.max(0, c >> 10));
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long con, long alloc, Bitmap bmp) {
        int width = sizes.get(alloc)[0];
        bmp.setPixels(pixels.get(alloc), 0, width, 0, 0, width, sizes.get(alloc)[1]);
    }
}
