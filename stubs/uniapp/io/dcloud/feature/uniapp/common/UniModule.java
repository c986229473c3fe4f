/*
 * Stand-in for the uni-app SDK (the host program that loads this plug-in; it is not served by any
 * registry). The base of a native module; the runtime creates the module and sets its instance.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    /**
     * The page that loaded the module; set by the runtime before any method is called.
     */
    public UniSDKInstance mUniSDKInstance;

    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
