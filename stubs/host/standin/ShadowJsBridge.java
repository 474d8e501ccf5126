// Stand-in for the JS side of React Native's bridge (the JS engine and C++ bridge): the real
// CatalystInstanceImpl keeps the native modules that ReactInstanceManager built, and every call
// that Java makes to a JS module (events through RCTDeviceEventEmitter among them) is recorded
// here, so a run can read what was sent to JS.
package standin;

import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JavaScriptModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = CatalystInstanceImpl.class, isInAndroidSdk = false)
public class ShadowJsBridge {
    /** Each entry: JS module name, method name, then the arguments. */
    public static final List<List<Object>> CALLS = new CopyOnWriteArrayList<>();

    @Implementation
    @SuppressWarnings("unchecked")
    protected <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class[]{jsInterface},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>(Arrays.asList(jsInterface.getSimpleName(), method.getName()));
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    CALLS.add(call);
                    return null;
                });
    }

    /** The data of every event with this name emitted through RCTDeviceEventEmitter, in order. */
    public static List<Object> events(String eventName) {
        List<Object> data = new ArrayList<>();
        for (List<Object> call : CALLS) {
            if ("RCTDeviceEventEmitter".equals(call.get(0)) && eventName.equals(call.get(2))) {
                data.add(call.size() > 3 ? call.get(3) : null);
            }
        }
        return data;
    }
}
