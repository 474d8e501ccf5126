package cn.talralia.scan.util;

import android.content.Context;

public class ScreenUtil {
    /**
     * When true, HwsDecode centres the crop vertically in the preview frame instead of using the
     * box's top.
     */
    public static boolean supportLandscapeScan;

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
