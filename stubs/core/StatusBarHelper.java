package core;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Stand-in for the host framework's status bar helper. It works on the activity's real window, so
 * getInfo reads back what the setters did.
 */
public final class StatusBarHelper {
    /**
     * Wrapper types, so a field missing from the page's JSON stays null.
     */
    public static class Info {
        public String backgroundColor;
        public String style;
        public Boolean overlays;
        public Boolean visible;
    }

    public static Info getInfo(Activity activity) {
        Window window = activity.getWindow();
        int flags = window.getDecorView().getSystemUiVisibility();
        int color = window.getStatusBarColor();
        Info info = new Info();
        // An opaque colour reads back in the page's "#RRGGBB" form.
        info.backgroundColor = Color.alpha(color) == 0xFF
                ? String.format("#%06X", color & 0xFFFFFF) : String.format("#%08X", color);
        info.style = (flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0 ? "dark" : "light";
        info.overlays = (flags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
        info.visible = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        return info;
    }

    public static void setBackgroundColor(Activity activity, String color) {
        Window window = activity.getWindow();
        // The colour shows only while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(color));
    }

    /**
     * "dark" means dark icons, which the light-status-bar flag gives.
     */
    public static void setStyle(Activity activity, String style) {
        setUiFlags(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, "dark".equals(style));
    }

    public static void setOverlays(Activity activity, boolean overlays) {
        setUiFlags(activity, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, overlays);
    }

    public static void setVisible(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static void setUiFlags(Activity activity, int mask, boolean on) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | mask : flags & ~mask);
    }
}
