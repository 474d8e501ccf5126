// The start command: runs the app under Robolectric as Android starts it, with the stand-ins of
// stubs/, and prints the native modules that React Native registered and what was sent to JS.
// Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.taldevik.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = AppHost.start().get();
        System.out.println("MainActivity asked for: "
                + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        ReactContext context = AppHost.reactContext();
        TreeSet<String> names = new TreeSet<>();
        for (NativeModule module : context.getCatalystInstance().getNativeModules()) {
            names.add(module.getName());
        }
        System.out.println("MainActivity started; React context up with " + names.size() + " native modules:");
        System.out.println("  " + String.join(", ", names));
        System.out.println("Sent to JS:");
        for (List<Object> call : ShadowJsBridge.CALLS) {
            System.out.println("  " + call);
        }
    }
}
