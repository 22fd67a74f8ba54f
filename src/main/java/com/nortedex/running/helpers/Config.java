/*
 * Holds one process-wide mutable flag, false until some code sets it.
 */
package com.nortedex.running.helpers;

public class Config {

    public static boolean POST_INSTALATION;

}
