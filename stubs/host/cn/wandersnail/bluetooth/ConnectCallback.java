/*
 * Part of the replacement for cn.wandersnail.bluetooth (see BTManager): the outcome of connect().
 */
package cn.wandersnail.bluetooth;

public interface ConnectCallback {
    void onSuccess();

    void onFail(String message, Throwable t);
}
