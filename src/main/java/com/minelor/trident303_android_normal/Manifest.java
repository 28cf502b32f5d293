/*
 * Holds two permission names as string constants in a nested permission class, in the form
 * manifests declare them.
 */
package com.minelor.trident303_android_normal;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.minelor.trident303_android_normal.permission.C2D_MESSAGE";
        public static final String googleplay="com.dalvolin.permission.USE_SDK.com.minelor.engine.googleplay";
    }
}
