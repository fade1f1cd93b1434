/*
 * Stand-in for the uni-app runtime's module base (io.dcloud.feature.uniapp), which no registry
 * serves: the host creates a module, hands it its instance and forwards the page's lifecycle.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
