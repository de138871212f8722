/*
 * Registers the player module with React Native. It supplies no view managers, and every call to
 * createNativeModules builds a new VvsPlayerViewManager.
 */
package com.dorsaza.online.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class VvsPlayerViewPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val modules: MutableList<NativeModule> = ArrayList()
    // Constructing it makes it the current event sender.
    modules.add(VvsPlayerViewManager(reactContext))
    return modules
  }
}
