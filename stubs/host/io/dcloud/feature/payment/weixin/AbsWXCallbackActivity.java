/*
 * Stand-in for the uni-app runtime's WeChat login/share callback parent
 * (io.dcloud.feature.payment.weixin), which no registry serves. WeChat's SDK is not rebuilt: the
 * activity starts and finishes, handing nothing on.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
