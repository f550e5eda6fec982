/*
 * Holds one static, mutable setting shared by every caller in the process.
 */
package com.fenvonex.indianewspapers;

public class Newspaper {
    // The list's sort mode: "az" by name, "usage" by counter, anything else by stored order.
    public static String m = "az";
}
