/*
 * Stand-in: the tablet's activity manager, as the app reaches it through the hidden
 * ActivityManagerNative.getDefault() to change the system language (DCPreferenceAgent.saveChange).
 * Robolectric answers there with a proxy that returns nothing. This one gives the current system
 * configuration and, as the system does, applies an updated one to the system's and the
 * application's resources, so the screens started after it show in the new language. Other calls
 * answer nothing. A Robolectric shadow, registered for every start in robolectric.properties.
 */
package com.elsalia.host;

import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.lang.reflect.Proxy;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class TabletActivityManager {

    private static final IActivityManager SERVICE = (IActivityManager) Proxy.newProxyInstance(
            TabletActivityManager.class.getClassLoader(), new Class<?>[] {IActivityManager.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getConfiguration":
                        return new Configuration(Resources.getSystem().getConfiguration());
                    case "updateConfiguration":
                        Resources.getSystem().updateConfiguration((Configuration) args[0], null);
                        Application app = RuntimeEnvironment.getApplication();
                        app.getResources().updateConfiguration((Configuration) args[0], app.getResources().getDisplayMetrics());
                        return true;
                    default:
                        return method.getReturnType() == boolean.class ? (Object) false
                                : method.getReturnType() == int.class ? (Object) 0 : null;
                }
            });

    @Implementation
    protected static IActivityManager getDefault() {
        return SERVICE;
    }
}
