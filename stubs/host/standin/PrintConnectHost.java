// The host's part for the print app PrintConnect (com.talralia.printconnect), as Android does it:
// installs its package, and runs the service named by each Intent that the app started (created,
// started, destroyed). The services are the stand-ins in com.talralia.printconnect.print.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.talralia.printconnect.print.TemplatePrintWithContentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public final class PrintConnectHost {
    private PrintConnectHost() {
    }

    /** A fresh install: nothing printed yet. */
    public static void install() {
        TemplatePrintWithContentService.lastPrint = new HashMap<>();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.talralia.printconnect";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the print app's service for each Intent the app started, in order. */
    public static void deliver() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(service, intent).create().startCommand(0, 1).destroy();
        }
    }
}
