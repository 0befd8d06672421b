// Stand-in for React Native's ReadableMap.
package com.facebook.react.bridge;

public interface ReadableMap {
    int getInt(String name);

    double getDouble(String name);

    boolean getBoolean(String name);

    String getString(String name);
}
