/*
 * The Application subclass stores itself in a static field at startup, so activities reach the
 * application context through getInstance().getContext(). It also replaces the serif font app-wide
 * and reapplies the locale through LocaleUtils on each configuration change.
 */
package it.brimeto.brimeto;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public class GlobalContext extends Application {

    /**
     * Remains null until onCreate runs, so getInstance must not be used before the application is
     * created.
     */
    private static GlobalContext instance;

    public String lastWebViewRedirection = "";

    public void onCreate(){

        super.onCreate();
        instance = this;

        Utils.overrideFont(getApplicationContext(), "SERIF", "fonts/NexaBold.ttf");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(this, newConfig);
    }

    public static GlobalContext getInstance(){

        return instance;

    }

    public Context getContext(){
        return this;
    }



}
