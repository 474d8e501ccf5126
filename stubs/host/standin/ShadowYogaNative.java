// Stand-in for Yoga's native layout engine: it hands out the non-zero handles that React
// Native's Java code needs to create configs and nodes; layout itself is not computed.
package standin;

import com.facebook.yoga.YogaNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = YogaNative.class, isInAndroidSdk = false)
public class ShadowYogaNative {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static long jni_YGConfigNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewWithConfigJNI(long configPointer) {
        return handles.incrementAndGet();
    }
}
