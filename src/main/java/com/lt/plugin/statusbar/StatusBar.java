/*
 * Exposes status bar queries and changes to plugin callers through StatusBarHelper. Each setter
 * turns the JSON parameters into a StatusBarHelper.Info, answers with an error if the field it
 * needs is missing, and otherwise applies the change, sends fresh status bar info to any
 * registered listener, and then reports success.
 */
package com.lt.plugin.statusbar;

import android.text.TextUtils;

import core.BasePlugin;
import core.JsonUtils;
import core.PluginActivity;
import core.PluginCallback;
import core.StatusBarController;
import core.StatusBarHelper;

import org.json.JSONObject;

public class StatusBar extends BasePlugin implements StatusBarController {
    /**
     * Round-trips the JSON through its string form; a null result is treated by callers as a
     * missing field.
     */
    private StatusBarHelper.Info parseParams(JSONObject params) {
        return JsonUtils.fromJson(params.toString(), StatusBarHelper.Info.class);
    }

    /**
     * Sends the helper's current state under the "statusBar" key, only when a listener has been
     * registered.
     */
    private void notifyChange(PluginActivity activity) {
        if (hasListener()) {
            notifyListener("statusBar", StatusBarHelper.getInfo(activity));
        }
    }

    public void getInfo(JSONObject params, PluginActivity activity, PluginCallback call) {
        callbackData(StatusBarHelper.getInfo(activity), call);
    }

    public void setBackgroundColor(JSONObject params, PluginActivity activity, PluginCallback call) {
        StatusBarHelper.Info data = parseParams(params);
        if (data == null || TextUtils.isEmpty(data.backgroundColor)) {
            callbackError("缺少 backgroundColor", call);
        } else {
            StatusBarHelper.setBackgroundColor(activity, data.backgroundColor);
            notifyChange(activity);
            callbackSuccess(call);
        }
    }

    @Override
    public void setListener(JSONObject params, PluginActivity activity, PluginCallback call) {
        // Sends the current state right after registering so the new listener starts with a value.
        super.setListener(params, activity, call);
        notifyChange(activity);
        callbackSuccess(call);
    }

    public void setOverlays(JSONObject params, PluginActivity activity, PluginCallback call) {
        StatusBarHelper.Info data = parseParams(params);
        // Checked for null rather than emptiness, so a false value is accepted as a real setting.
        if (data == null || data.overlays == null) {
            callbackError("缺少 overlays", call);
        } else {
            StatusBarHelper.setOverlays(activity, data.overlays);
            notifyChange(activity);
            callbackSuccess(call);
        }
    }

    public void setStyle(JSONObject params, PluginActivity activity, PluginCallback call) {
        StatusBarHelper.Info data = parseParams(params);
        if (data == null || TextUtils.isEmpty(data.style)) {
            callbackError("缺少 style", call);
        } else {
            StatusBarHelper.setStyle(activity, data.style);
            notifyChange(activity);
            callbackSuccess(call);
        }
    }

    public void setVisible(JSONObject params, PluginActivity activity, PluginCallback call) {
        StatusBarHelper.Info data = parseParams(params);
        // A null check, so visible set to false is applied rather than rejected.
        if (data == null || data.visible == null) {
            callbackError("缺少 visible", call);
        } else {
            StatusBarHelper.setVisible(activity, data.visible);
            notifyChange(activity);
            callbackSuccess(call);
        }
    }
}
