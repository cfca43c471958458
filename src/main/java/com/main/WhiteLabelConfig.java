/*
 * Supplies fixed branding values to React Native JavaScript through synchronous native-module
 * calls. Colors come back as hex strings and gradients as arrays of them, while the app version is
 * read at call time from the installed package. The module is looked up on the JavaScript side
 * under the name returned by getName.
 */
package com.main;

import android.content.Context;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;

import javax.annotation.Nonnull;

public class WhiteLabelConfig extends ReactContextBaseJavaModule {
    @Nonnull private final String appName;

    public WhiteLabelConfig(@Nonnull ReactApplicationContext context) {
        super(context);

        appName = context.getApplicationContext().getResources().getString(R.string.white_label_app_name);
    }

    /**
     * Blocking synchronous methods hand the value straight back to JavaScript, with no Promise,
     * and run on the JavaScript thread.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public WritableArray getHeaderGradient() {
        WritableArray array = new WritableNativeArray();
        // All three stops are the same color, so the header gradient renders as a flat fill.
        array.pushString("#335daf");
        array.pushString("#335daf");
        array.pushString("#335daf");
        return array;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public WritableArray getTabsGradient() {
        WritableArray array = new WritableNativeArray();
        // Both stops are equal, so the tab bar shows one solid color.
        array.pushString("#335daf");
        array.pushString("#335daf");
        return array;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getAppVersion() throws PackageManager.NameNotFoundException {
        Context context = getReactApplicationContext();
        // The version comes from the installed package's versionName, not from a constant. Flags
        // of 0 request no extra package info, and a missing package surfaces as the declared
        // NameNotFoundException.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getAppName() {
        return "Northwind Wellness Guide";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getAssetsFolder() {
        return "equiLife";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getButtonTextColor() {
        return "#ffffff";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getContrastTextColor() {
        return "#ffffff";
    }

    /**
     * This string is the key JavaScript uses to find the module, so renaming it breaks every
     * lookup on that side.
     */
    @Override
    @Nonnull public String getName() {
        return "WhiteLabelConfig";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getHeaderColor() {
        // This is the same hex value as getPrimaryColor. Values are returned exactly as written,
        // so letter case differs between some getters.
        return "#3968C3";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getHeaderTextColor() {
        return "#ffffff";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getHighlightColor() {
        return "#e9f0fc";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getLightTextColor() {
        return "#777777";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryColor() {
        return "#3968C3";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryDarkColor() {
        // Shares its value with getPrimaryDarkTextColor and getStatusBarColor.
        return "#274887";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryDarkTextColor() {
        return "#274887";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryLightColor() {
        // Shares its value with getPrimaryLightTextColor.
        return "#4a90e2";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryLightTextColor() {
        return "#4a90e2";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getPrimaryTextColor() {
        return "#3968c3";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getStatusBarColor() {
        return "#274887";
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    @Nonnull public String getTextColor() {
        return "#000000";
    }
}
