// Small stand-in for the part of React Native that creates a package's native modules and lets
// JavaScript call their @ReactMethod methods by name (React Native is not served here); not a
// defect.
package com.facebook.react.bridge;

import com.facebook.react.ReactPackage;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The native modules of a set of packages, by module name, with their JavaScript-callable methods. */
public class NativeModuleRegistry {
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final Map<String, Map<String, Method>> methods = new LinkedHashMap<>();
    private final List<ViewManager> viewManagers = new ArrayList<>();

    /** Creates every package's modules and view managers for the given context. */
    public NativeModuleRegistry(ReactApplicationContext reactContext, List<ReactPackage> packages) {
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                String name = module.getName();
                if (modules.containsKey(name)) {
                    throw new IllegalStateException("Native module " + name + " is registered twice");
                }
                modules.put(name, module);
                methods.put(name, reactMethodsOf(module));
            }
            viewManagers.addAll(reactPackage.createViewManagers(reactContext));
        }
    }

    private static Map<String, Method> reactMethodsOf(NativeModule module) {
        Map<String, Method> found = new TreeMap<>();
        for (Method method : module.getClass().getMethods()) {
            if (method.getAnnotation(ReactMethod.class) == null || Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (found.put(method.getName(), method) != null) {
                // JavaScript calls by name only, so a name must stand for one method.
                throw new IllegalStateException("@ReactMethod " + module.getName() + "." + method.getName() + " is overloaded");
            }
        }
        return found;
    }

    public List<String> getModuleNames() {
        return new ArrayList<>(modules.keySet());
    }

    public NativeModule getModule(String moduleName) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module named " + moduleName);
        }
        return module;
    }

    public List<ViewManager> getViewManagers() {
        return new ArrayList<>(viewManagers);
    }

    /** The names of the module's @ReactMethod methods, sorted. */
    public List<String> getMethodNames(String moduleName) {
        getModule(moduleName);
        return new ArrayList<>(methods.get(moduleName).keySet());
    }

    public boolean isBlockingSynchronousMethod(String moduleName, String methodName) {
        return findMethod(moduleName, methodName).getAnnotation(ReactMethod.class).isBlockingSynchronousMethod();
    }

    /**
     * Calls a blocking synchronous @ReactMethod by name, as JavaScript does, and returns its value.
     * An exception thrown by the method is rethrown as it is (wrapped only when it is checked).
     */
    public Object callSyncMethod(String moduleName, String methodName, Object... args) {
        Method method = findMethod(moduleName, methodName);
        if (!method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod()) {
            throw new IllegalStateException(moduleName + "." + methodName + " is not a blocking synchronous method");
        }
        if (method.getParameterTypes().length != args.length) {
            throw new IllegalArgumentException(moduleName + "." + methodName + " takes "
                    + method.getParameterTypes().length + " arguments, got " + args.length);
        }
        try {
            // The arguments reach the method exactly as given, with none of React Native's
            // conversion from JavaScript values.
            return method.invoke(modules.get(moduleName), args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    private Method findMethod(String moduleName, String methodName) {
        getModule(moduleName);
        Method method = methods.get(moduleName).get(methodName);
        if (method == null) {
            throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + methodName);
        }
        return method;
    }
}
