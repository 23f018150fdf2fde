/*
 * Maps here are plain Java HashMaps, unlike React Native, whose maps are backed by native code.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native: makes the maps that cross the bridge. */
public class Arguments {

  public static WritableMap createMap() {
    return new HashMapWritableMap();
  }

  private static class HashMapWritableMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public String getString(String name) {
      return (String) get(name);
    }

    @Override
    public boolean getBoolean(String name) {
      return (Boolean) get(name);
    }

    @Override
    public int getInt(String name) {
      return ((Number) get(name)).intValue();
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }
  }
}
