/*
 * Stand-in for the uni-app SDK (the host program that loads this plug-in; it is not served by any
 * registry). A JavaScript function handed to a module method; the runtime supplies it.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /**
     * Calls the JavaScript function once; the runtime then lets it go.
     */
    void invoke(Object data);

    /**
     * Calls the JavaScript function and keeps it for later calls.
     */
    void invokeAndKeepAlive(Object data);
}
