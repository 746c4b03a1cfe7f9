/*
 * Holds one static flag shared app-wide, false until something assigns it.
 */
package com.drarono.cheguwen;

/**
 * Whether closing MainActivity's left menu notifies the page showing (set on each page switch).
 */
public class DragState {
    public static boolean enabled = false;
}
