package com.facebook.react.bridge;

/** Stand-in for React Native: a module JavaScript reaches by its name. */
public interface NativeModule {
  String getName();
}
