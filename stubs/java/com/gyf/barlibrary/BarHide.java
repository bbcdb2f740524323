package com.gyf.barlibrary;
/** Stand-in for the ImmersionBar library. */
public enum BarHide { FLAG_HIDE_NAVIGATION_BAR, FLAG_SHOW_BAR }
