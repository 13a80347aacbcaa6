/*
 * Sets up process-wide state before any activity runs: Realm, a static IWXAPI handle registered
 * under WX_APP_ID, and a default uncaught-exception handler that chains to the one installed
 * before it.
 */
package com.dorletec.boss;

import android.app.Application;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.realm.Realm;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AppApplication extends Application {
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /**
     * Static so other classes reach it through getIWXAPI; it stays null until onCreate has run.
     */
    private static IWXAPI iwxapi;

    public static IWXAPI getIWXAPI() {
        return iwxapi;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm.init must come before any Realm.getDefaultInstance call, such as the ones
        // RealmHelper makes.
        Realm.init(this);
        iwxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
        // Saves the stack trace for LoadingActivity's crash dialog on the next start, then lets the
        // previous handler end the process.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // The save runs on the crashing thread before the chained handler gets the error.
            new UserData(this).saveDate("last_crash_log", trace.toString());
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
