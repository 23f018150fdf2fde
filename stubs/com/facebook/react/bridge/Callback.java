package com.facebook.react.bridge;

/** Stand-in for React Native: a JavaScript function handed to a native call. */
public interface Callback {
  void invoke(Object... args);
}
