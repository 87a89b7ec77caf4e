package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's part that Robolectric leaves undone: it starts and stops the services the
 * app asked for, and creates the services the app binds by action so that the binding hands over
 * their binder. Call {@link #pump()} from the main thread while the app runs.
 */
public final class AndroidHost {
    private final Application mApp;
    /** The services started, by component; bound ones live as long as the host. */
    private final Map<ComponentName, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    private AndroidHost(Application app) {
        mApp = app;
    }

    /**
     * Installs the host for app, with the VPN permission granted; bindActions are the actions the
     * app binds services by.
     */
    public static AndroidHost install(Application app, String... bindActions) {
        ShadowVpnService.setPrepareResult(null);
        AndroidHost host = new AndroidHost(app);
        for (String action : bindActions) {
            Intent intent = new Intent(action).setPackage(app.getPackageName());
            ComponentName component = host.resolve(intent);
            IBinder binder = host.create(component, intent).get().onBind(intent);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
        return host;
    }

    /** Carries out the service starts and stops the app asked for since the last call. */
    public void pump() {
        ShadowApplication shadow = Shadows.shadowOf(mApp);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            ComponentName component = resolve(intent);
            if (component != null) {
                service(component, intent).startCommand(0, ++mStartId);
            }
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ComponentName component = resolve(intent);
            ServiceController<? extends Service> service = component == null ? null : mServices.remove(component);
            if (service != null) {
                service.destroy();
            }
        }
    }

    /** The started service of this class that runs now, or null. */
    public <T extends Service> T running(Class<T> type) {
        for (ServiceController<? extends Service> service : mServices.values()) {
            if (type.isInstance(service.get())) {
                return type.cast(service.get());
            }
        }
        return null;
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        List<ResolveInfo> services = mApp.getPackageManager().queryIntentServices(intent, 0);
        return services.isEmpty() ? null
                : new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
    }

    private ServiceController<? extends Service> service(ComponentName component, Intent intent) {
        ServiceController<? extends Service> service = mServices.get(component);
        if (service == null) {
            service = create(component, intent);
            mServices.put(component, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> create(ComponentName component, Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName(),
                    true, mApp.getClassLoader());
            return Robolectric.buildService(type, intent).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
