// Stand-in for the C++ storage of React Native's native maps: maps that RN builds natively for
// itself (display metrics, app params) hold nothing here, so they read and compare as empty.
package standin;

import com.facebook.react.bridge.ReadableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap {

    @Implementation
    protected String[] importKeys() {
        return new String[0];
    }

    @Implementation
    protected Object[] importValues() {
        return new Object[0];
    }

    @Implementation
    protected Object[] importTypes() {
        return new Object[0];
    }
}
