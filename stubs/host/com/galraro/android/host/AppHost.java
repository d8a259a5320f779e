/*
 * The host's part (Android's, played here by Robolectric), for the README's start command: with
 * the stand-in server up (StubServer), it starts the app through its manifest's launcher intent, or opens a link given as an argument,
 * follows the activities the app starts, and prints what the screen then shows.
 * Options: --grant grants the runtime permissions the manifest asks for, as a user who allowed
 * them before; --wait=SECONDS is how long the app may work before the screen is read (default 8).
 */
package com.galraro.android.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galraro.android.nada.Nada;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Nada.class) // the manifest's application (the tests use a device without Play services)
public class AppHost {

    public static void main(String[] args) {
        // The test below runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("apphost.args", String.join("\n", args));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String link = null;
        boolean grant = false;
        long waitMillis = 8000;
        for (String arg : System.getProperty("apphost.args", "").split("\n")) {
            if (arg.equals("--grant")) {
                grant = true;
            } else if (arg.startsWith("--wait=")) {
                waitMillis = Long.parseLong(arg.substring("--wait=".length())) * 1000;
            } else if (!arg.isEmpty()) {
                link = arg;
            }
        }
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // This device has no Google Play services: binding to them fails, as on such a device.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        bindServices(app);
        if (grant) {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
        Intent intent = link == null
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        Activity current = launch(app, intent);
        // Real sleeps: Robolectric turns Thread.sleep in app and test code into its own clock.
        for (long waited = 0; waited < waitMillis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // The earlier activity stays resumed here, unlike Android, which pauses it when the
            // next one comes to the front.
            Activity started = next == null ? null : launch(app, next);
            current = started == null ? current : started;
            TimeUnit.MILLISECONDS.sleep(50);
        }
        print(current);
        System.out.println("server: " + StubServer.start().requests);
    }

    /**
     * The services the app binds; the system creates each and hands its binder to whoever binds it.
     * The player binds the other two when it is created, so they come first.
     */
    static final String[] BOUND_SERVICES = {"com.galraro.android.service.DecryptionService",
            "com.galraro.android.service.EncryptionService", "com.galraro.android.service.AudioPlayerService",
            "com.galraro.service.music.MusicPlayerServiceImpl"};

    public static List<Service> bindServices(Application app) throws Exception {
        List<Service> services = new ArrayList<>();
        for (String name : BOUND_SERVICES) {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            Intent intent = new Intent(app, type);
            // Every service is created here, before anything binds it; on Android a bound service
            // is created only on its first bind with BIND_AUTO_CREATE.
            Service service = Robolectric.buildService(type, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
            services.add(service);
        }
        return services;
    }

    /** Starts the activity the manifest resolves the intent to, as the system would. */
    private static Activity launch(Application app, Intent intent) throws Exception {
        // Pinning the package limits resolution to this app's own activities; Android would also
        // consider other installed apps' activities for a link, and may show a chooser.
        intent.setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            System.out.println("no activity of the app takes " + intent);
            return null;
        }
        System.out.println("started: " + resolved.activityInfo.name + " " + intent);
        Class<? extends Activity> type =
                Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(Activity activity) {
        System.out.println("=== screen");
        if (activity == null) {
            System.out.println("(no activity)");
        } else {
            System.out.println("activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finished)" : ""));
            List<String> lines = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), lines);
            for (String line : lines) {
                System.out.println("  " + line);
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("dialog:");
                List<String> lines = new ArrayList<>();
                collect(dialog.getWindow().getDecorView(), lines);
                for (String line : lines) {
                    System.out.println("  " + line);
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            lines.add("[button] " + ((Button) view).getText());
        } else if (view instanceof EditText) {
            lines.add("[field] " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                lines.add(text.toString());
            }
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
            lines.add("[image]" + name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }
}
