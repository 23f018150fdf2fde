package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

/** Stand-in for React Native: the host app's activity. It is the React context's current activity, hands
 * its results to that context and permission answers to the module that asked.
 */
public class ReactActivity extends Activity implements PermissionAwareActivity {
  private ReactApplicationContext reactContext;
  private PermissionListener permissionListener;

  public void setReactContext(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
    reactContext.onHostResume(this);
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    permissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (permissionListener != null
        && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      permissionListener = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (reactContext != null) {
      reactContext.onActivityResult(this, requestCode, resultCode, data);
    }
  }
}
