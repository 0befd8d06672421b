// Stand-in for React Native's ReactShadowNode (a type only).
package com.facebook.react.uimanager;

public interface ReactShadowNode<T extends ReactShadowNode> {
}
