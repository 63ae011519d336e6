/*
 * Plain mutable statics with no accessors or locking; the tests' reset() sets each back to its
 * default before every case.
 */
package com.lt.laserwindmetersimulator;

/**
 * App-wide state that outlives MainActivity's restarts: the last reading in m/s (vilo), the unit
 * (0 m/s, 1 mph, 2 km/h) and the interstitial count-down.
 */
public class Counter {
    public static float vilo;
    public static int unit;
    public static int counter;
    public static boolean adNotAgain;
    public static boolean fromFrame;
}
