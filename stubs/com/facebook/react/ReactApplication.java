// Stand-in for React Native's ReactApplication: how library code finds the app's React host.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
