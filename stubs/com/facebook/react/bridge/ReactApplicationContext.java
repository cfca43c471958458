// Small stand-in for React Native's ReactApplicationContext (React Native is not served here);
// not a defect.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The context native modules are created with: a wrapper over the application's context. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
