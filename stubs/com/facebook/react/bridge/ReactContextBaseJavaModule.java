// Small stand-in for React Native's ReactContextBaseJavaModule (React Native is not served here);
// not a defect.
package com.facebook.react.bridge;

/** Base of native modules that keep the context they were created with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }
}
