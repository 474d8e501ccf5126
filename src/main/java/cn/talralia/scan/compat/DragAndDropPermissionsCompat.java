/*
 * Wraps the platform drag-and-drop permission object so callers can hold and release it without
 * repeating the API-level check. request returns a wrapper only on API 24 (N) or later, and only
 * when the activity hands back a non-null permission object; in every other case it returns null.
 */
package cn.talralia.scan.compat;

import android.app.Activity;
import android.os.Build;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;

public final class DragAndDropPermissionsCompat {
    private Object mDragAndDropPermissions;

    private DragAndDropPermissionsCompat(Object dragAndDropPermissions) {
        mDragAndDropPermissions = dragAndDropPermissions;
    }

    public static DragAndDropPermissionsCompat request(Activity activity, DragEvent dragEvent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DragAndDropPermissions dragAndDropPermissions = activity.requestDragAndDropPermissions(dragEvent);
                if (dragAndDropPermissions != null) {
                    return new DragAndDropPermissionsCompat(dragAndDropPermissions);
                }
            }
        return null;
    }

    /**
     * The cast relies on request having stored a DragAndDropPermissions, which is the only way an
     * instance is created.
     */
    public void release() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ((DragAndDropPermissions) mDragAndDropPermissions).release();
            }
    }
}
