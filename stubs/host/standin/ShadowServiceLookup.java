// The host's part, as Android does it: a service of a package that is not installed is not found,
// and Context.startService answers null. Robolectric's own shadow answers with the Intent's
// component for any service.
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowServiceLookup extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName component = service.getComponent();
        try {
            if (component != null) {
                RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(component.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return super.startService(service);
    }
}
