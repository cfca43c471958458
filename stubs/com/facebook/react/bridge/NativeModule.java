// Small stand-in for React Native's NativeModule (React Native is not served here); not a defect.
package com.facebook.react.bridge;

/** A native object JavaScript reaches under getName(). */
public interface NativeModule {
    String getName();
}
