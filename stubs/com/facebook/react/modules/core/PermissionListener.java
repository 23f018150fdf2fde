package com.facebook.react.modules.core;

/** Stand-in for React Native: hears the answer to a permission request; true when done with it. */
public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
