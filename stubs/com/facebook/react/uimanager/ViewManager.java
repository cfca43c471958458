// Small stand-in for React Native's ViewManager (React Native is not served here); not a defect.
// com.main.WhiteLabelConfigPackage only names the type; it provides no view managers.
package com.facebook.react.uimanager;

/** Creates the native views JavaScript asks for under getName(). */
public abstract class ViewManager {
    /**
     * The only abstract member here; React Native's generic class also requires
     * createViewInstance.
     */
    public abstract String getName();
}
