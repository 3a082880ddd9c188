package core;

/**
 * Stand-in for the host framework's channel back to the page. Code 0 is success.
 */
public interface PluginCallback {
    void callback(int code, String msg, Object data);
}
