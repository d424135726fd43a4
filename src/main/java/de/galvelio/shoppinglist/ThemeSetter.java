/*
 * Picks a theme resource from the pref_theme_1 preference and applies it to a context; it also
 * styles windows with a wallpaper background, a status bar colour or a translucent status bar. The
 * value "0" means the light theme, "20" means the wallpaper theme, and any other value means the
 * dark theme. Each setTheme variant passes its own actionbar and wallpaper choices to getTheme.
 */
package de.galvelio.shoppinglist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ThemeSetter {
    public static void setTheme(Context context) {
        context.setTheme(getTheme(context, false, false));
    }

    public static void setThemeWithActionbar(Context context) {
        context.setTheme(getTheme(context, true, false));
    }

    public static void setThemeWithActionbarWithoutWallpaper(Context context) {
        context.setTheme(getTheme(context, true, true));
    }

    /**
     * Wallpaper takes precedence over light or dark, and noWallpaper turns it off. Example: with
     * the value "20" and noWallpaper set, the theme is not light, so the dark theme is chosen.
     */
    public static int getTheme(Context context, boolean withActionbar, boolean noWallpaper) {
        boolean isLightTheme = isLightTheme(context);
        boolean useWallpaper = useWallpaper(context);
        if (noWallpaper)
            useWallpaper = false;
            return withActionbar ?
                    (useWallpaper ?
                            R.style.Base_Theme_Transparent_ActionBar :
                            (!isLightTheme ? R.style.Base_Theme_Dark_ActionBar : R.style.Base_Theme_Light_Actionbar)) :
                    (useWallpaper ?
                            R.style.Base_Theme_Transparent :
                            (!isLightTheme ? R.style.Base_Theme_Dark : R.style.Base_Theme_Light));
    }


    public static boolean isLightTheme(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // With no preferences, this and useWallpaper both return true, so getTheme picks a
        // transparent theme.
        return (sharedPref == null || sharedPref.getString("pref_theme_1", "0").equals("0"));
    }

    public static boolean useWallpaper(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPref == null || sharedPref.getString("pref_theme_1", "0").equals("20"));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void setBackground(Context context, View view) {
        // Does nothing unless the wallpaper theme is chosen. It uses setBackground from API 16 on
        // and the older setBackgroundDrawable below that.
        if (useWallpaper(context)) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable wallpaperDrawable = wallpaperManager.getDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(wallpaperDrawable);
            else
                view.setBackgroundDrawable(wallpaperDrawable);

        }
    }

    @SuppressLint("NewApi")
    static void setStatusBarColor(Activity act, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getDarkerColor(color));
        }
    }

    /**
     * Keeps hue and saturation and scales the HSV value by 0.8; for example, value 1.0 becomes
     * 0.8. HSVToColor returns a fully opaque colour, so any alpha is lost.
     */
    public static int getDarkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public static int getActionBarColor(Context context) {
        int defaultColor = -11751600;
        // defaultColor is the default handed to PrefHelper.readPrefInt for pref_color.
        return PrefHelper.readPrefInt("pref_color", context, defaultColor);
    }

    @SuppressLint("NewApi")
    static void setStatusBarTrans(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }
}
