package com.albezo.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the uni-app host under Robolectric: a page, Bluetooth, and the runtime's event loop. One
 * process keeps one Bluetooth adapter and one BTManager, while Robolectric starts every test with
 * fresh ones; so the adapter the first test saw is kept, and BTManager starts uninitialised.
 */
public final class UniHost {
    private static BluetoothAdapter adapter;

    private UniHost() {
    }

    /** A page with Bluetooth on. */
    public static Activity page() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        ReflectionHelpers.setStaticField(BluetoothAdapter.class, "sAdapter", adapter);
        ReflectionHelpers.setStaticField(cn.wandersnail.bluetooth.BTManager.class, "instance", null);
        shadowOf(adapter).setEnabled(true);
        adapter.cancelDiscovery();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static BluetoothAdapter adapter() {
        return adapter;
    }

    /** Runs the event loop until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for a callback");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the event loop for a while, so that whatever background threads hand on arrives. */
    public static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Lets the event loop's clock run forward, as timers do. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A JS callback of the module's: records what it is handed. */
    public static class JsCallback implements UniJSCallback {
        public final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            results.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            results.add(data);
        }

        /** Waits for the n-th result (from 1). */
        public <T> T await(int n) {
            UniHost.await(() -> results.size() >= n);
            @SuppressWarnings("unchecked") T result = (T) results.get(n - 1);
            return result;
        }
    }

    /** A JS function handed to the plugin: records its first argument (null when it has none). */
    public static class UtsCallback extends UTSCallback {
        public final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public Object invoke(Object... args) {
            results.add(args.length == 0 ? null : args[0]);
            return null;
        }

        public <T> T await(int n) {
            UniHost.await(() -> results.size() >= n);
            @SuppressWarnings("unchecked") T result = (T) results.get(n - 1);
            return result;
        }
    }
}
