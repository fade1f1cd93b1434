/*
 * Stand-in for the uni-app runtime's page instance (io.dcloud.feature.uniapp), which no registry
 * serves: it gives a module the page's context.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
