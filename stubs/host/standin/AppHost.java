// The host's part, as Android would do it: starts MainApplication and MainActivity under
// Robolectric and steps the main looper frame by frame until React Native's context is up
// (RN re-posts a frame callback every frame, so the looper is never idle by itself).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.taldevik.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private AppHost() {
    }

    /** MainActivity created, started and resumed; React's context is still being built. */
    public static ActivityController<MainActivity> launch() {
        ShadowJsBridge.CALLS.clear();
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** MainActivity launched, with the React context up and the JS app asked to run. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = launch();
        waitFor(() -> reactContext() != null
                && ShadowJsBridge.CALLS.stream().anyMatch(call -> "runApplication".equals(call.get(1))));
        return controller;
    }

    public static ReactContext reactContext() {
        ReactApplication application = (ReactApplication) RuntimeEnvironment.getApplication();
        return application.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /** A native module of the running React context, by its JS name. */
    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) reactContext().getCatalystInstance().getNativeModule(name);
    }

    /** Steps this many frames on the main looper. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Steps frames on the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
