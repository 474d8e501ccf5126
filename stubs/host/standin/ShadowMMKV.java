// Stand-in for MMKV's JNI library (Android-only): its native store is kept in memory, one map a
// store, anew for each Application.
package standin;

import android.app.Application;

import com.tencent.mmkv.MMKV;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(value = MMKV.class, isInAndroidSdk = false)
public class ShadowMMKV {
    private static final List<String> ids = new ArrayList<>();
    private static final List<Map<String, String>> stores = new ArrayList<>();
    private static Application application;

    private static synchronized long handle(String mmapID) {
        // Unlike MMKV, which persists stores to files, these live in memory and are cleared when
        // the Application changes.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            ids.clear();
            stores.clear();
        }
        if (!ids.contains(mmapID)) {
            ids.add(mmapID);
            stores.add(new HashMap<>());
        }
        return ids.indexOf(mmapID) + 1;
    }

    private static synchronized Map<String, String> store(long handle) {
        return stores.get((int) handle - 1);
    }

    @Implementation
    protected static long getDefaultMMKV(int mode, String cryptKey) {
        return handle("mmkv.default");
    }

    @Implementation
    protected static long getMMKVWithID(String mmapID, int mode, String cryptKey, String rootPath, long expectedCapacity) {
        // Mode, key and path are ignored; MMKV encrypts with the key.
        return handle(mmapID);
    }

    @Implementation
    protected static boolean checkProcessMode(long handle) {
        return true;
    }

    @Implementation
    protected boolean encodeString(long handle, String key, String value) {
        store(handle).put(key, value);
        return true;
    }

    @Implementation
    protected String decodeString(long handle, String key, String defaultValue) {
        String value = store(handle).get(key);
        return value == null ? defaultValue : value;
    }
}
