package com.facebook.react.modules.core;

/** Stand-in for React Native: an activity that asks for permissions on a module's behalf. */
public interface PermissionAwareActivity {
  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
