// Small stand-in for React Native's WritableArray (React Native is not served here); not a defect.
package com.facebook.react.bridge;

import java.util.ArrayList;

/** An array handed to JavaScript: filled by the module, read by the bridge. */
public interface WritableArray {
    /**
     * Strings only; React Native's interface also pushes null, booleans, numbers, maps and arrays.
     */
    void pushString(String value);

    int size();

    String getString(int index);

    ArrayList<Object> toArrayList();
}
