/*
 * getJSModule here casts the one emitter given to the constructor for any interface asked, unlike
 * React Native, which finds that JavaScript module.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for React Native: the app's context as modules see it, with the current activity, the activity
 * event listeners and the JavaScript side's event emitter.
 */
public class ReactApplicationContext extends ContextWrapper {
  private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
  private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
  private Activity currentActivity;

  public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
    super(base);
    this.eventEmitter = eventEmitter;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(eventEmitter);
  }
}
