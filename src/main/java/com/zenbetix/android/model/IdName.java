/*
 * Mutable id and name pair; defaults are id -1 and the string "null".
 */
package com.zenbetix.android.model;

public class IdName {
    public int id = -1;
    public String name = "null";

    public IdName() {
    }

    public IdName(int id, String name) {
        this.id = id;
        this.name = name;
    }

}
