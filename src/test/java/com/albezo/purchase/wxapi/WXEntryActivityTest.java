/*
 * Checks under Robolectric that the two WeChat callback activities resolve from the merged
 * manifest by their exact class names, are exported, and finish themselves during onCreate; each
 * test runs the shared assertion for one class.
 */
package com.albezo.purchase.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    /** WeChat starts the entries by exact name: they resolve through the manifest, exported, and start. */
    private static void assertStarts(Class<? extends Activity> entry) {
        // The explicit package and wxapi class name mean that a missing or renamed manifest entry
        // leaves resolved null, which fails the test at resolved.activityInfo.
        Intent intent = new Intent().setClassName("com.albezo.purchase", "com.albezo.purchase.wxapi." + entry.getSimpleName());
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo resolved = packageManager.resolveActivity(intent, 0);
        ActivityInfo info = resolved.activityInfo;
        assertTrue(info.name, info.exported && info.name.equals(entry.getName()));
        // create() runs onCreate, so isFinishing() must already be true when onCreate returns.
        assertTrue(Robolectric.buildActivity(entry, intent).create().get().isFinishing());
    }

    @Test
    public void wxEntryActivityStarts() {
        assertStarts(WXEntryActivity.class);
    }

    @Test
    public void wxPayEntryActivityStarts() {
        assertStarts(WXPayEntryActivity.class);
    }
}
