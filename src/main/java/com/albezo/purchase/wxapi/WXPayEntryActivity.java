/*
 * Adds no code of its own; AbsWXPayCallbackActivity supplies every behavior.
 */
package com.albezo.purchase.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
