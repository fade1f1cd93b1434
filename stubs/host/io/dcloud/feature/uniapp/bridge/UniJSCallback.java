/*
 * Stand-in for the uni-app runtime's JS callback (io.dcloud.feature.uniapp), which no registry
 * serves: the host implements it and receives what the module hands to JS.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Hands data to JS once; the callback is released afterwards. */
    void invoke(Object data);

    /** Hands data to JS and keeps the callback for later calls. */
    void invokeAndKeepAlive(Object data);
}
