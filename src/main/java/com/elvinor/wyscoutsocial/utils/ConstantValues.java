/*
 * Holds two public, mutable static code strings shared across the app.
 */
package com.elvinor.wyscoutsocial.utils;

public class ConstantValues
{
    public static String primaryCode = "456";

    public static String secondaryCode = "123";
}
