/*
 * Registers the branding native module with React Native and contributes no native views.
 */
package com.main;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class WhiteLabelConfigPackage implements ReactPackage {
    @Override
    @Nonnull public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        // Each call builds a new module instance bound to the context that React Native passes in.
        modules.add(new WhiteLabelConfig(reactContext));

        return modules;
    }

    @Override
    @Nonnull public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The empty list means this package adds no native UI components.
        return Collections.emptyList();
    }
}
