package com.facebook.react.uimanager;

/** Stand-in for React Native: a native view a package may offer. */
public abstract class ViewManager {}
