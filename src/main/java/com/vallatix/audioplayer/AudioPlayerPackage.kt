/*
 * Registers the audio player native module with React Native and adds no view managers. Each call
 * builds a new AudioPlayerModule for the React context passed in.
 */
package com.vallatix.audioplayer

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class AudioPlayerPackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        // An empty list means this package exposes no native views.
        return ArrayList<ViewManager<View, ReactShadowNode<*>>>()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(AudioPlayerModule(reactContext)
        )
    }
}
