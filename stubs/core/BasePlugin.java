package core;

import org.json.JSONObject;

/**
 * Stand-in for the host framework's plugin base: the answers to the page, and the one listener
 * that the page registers, whose events carry their name as the message.
 */
public class BasePlugin {
    private PluginCallback listener;

    public void setListener(JSONObject params, PluginActivity activity, PluginCallback call) {
        listener = call;
    }

    protected boolean hasListener() {
        return listener != null;
    }

    protected void notifyListener(String event, Object data) {
        listener.callback(0, event, data);
    }

    protected void callbackData(Object data, PluginCallback call) {
        call.callback(0, "", data);
    }

    protected void callbackSuccess(PluginCallback call) {
        call.callback(0, "", null);
    }

    protected void callbackError(String msg, PluginCallback call) {
        call.callback(1, msg, null);
    }
}
