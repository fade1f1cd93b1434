/*
 * Stand-in for the uni-app runtime's WeChat pay callback parent (io.dcloud.feature.payment.weixin),
 * which no registry serves. The payment service is not rebuilt: the activity starts and finishes,
 * and no payment is ever reported as made.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
