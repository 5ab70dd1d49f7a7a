// Stand-in for the indicator seek bar library (not served by any registry here): see README, "Stand-ins".
package com.warkiz.widget;

/**
 * The value of a seek bar when it changes: rounded to a whole number, and as a float.
 */
public class SeekParams {
    public int progress;
    public float progressFloat;
}
