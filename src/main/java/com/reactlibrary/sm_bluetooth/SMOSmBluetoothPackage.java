/*
 * Registers the Bluetooth native module with React Native. createNativeModules returns one
 * SMOSmBluetoothModule built on the application context, and createViewManagers returns an empty
 * list because the package provides no views.
 */
package com.reactlibrary.sm_bluetooth;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SMOSmBluetoothPackage implements ReactPackage {

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }



  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Arrays.<NativeModule>asList(new SMOSmBluetoothModule(reactContext));
  }

}
