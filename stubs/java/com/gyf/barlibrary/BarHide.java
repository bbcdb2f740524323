// Stand-in for the ImmersionBar library's BarHide (com.gyf.barlibrary): which system bars to hide.
package com.gyf.barlibrary;

public enum BarHide {
    FLAG_HIDE_NAVIGATION_BAR, FLAG_SHOW_BAR
}
