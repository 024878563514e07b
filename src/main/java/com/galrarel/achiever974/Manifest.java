/*
 * Holds one permission name as a public string constant, nested under permission.
 */
package com.galrarel.achiever974;

public final class Manifest {

    public static final class permission {

        public static final String  C2D_MESSAGE = "com.galrarel.achiever974.permission.C2D_MESSAGE";

    }
}
