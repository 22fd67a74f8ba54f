package com.nortedex.running;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.nortedex.running.permission.C2D_MESSAGE";
    }
}
