/*
 * Holds three public mutable ints, set by a constructor that takes them in first, second, third
 * order.
 */
package com.zenbetix.android.model;

public class IntTriple {
    public int first;
    public int third;
    public int second;

    public IntTriple(int _first, int _second, int _third) {
        this.first = _first;
        this.third = _third;
        this.second = _second;
    }
}
