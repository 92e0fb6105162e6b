package com.talsazo.multi;

public final class Manifest {
     public static final class permission {
          /**
           * Permission name prefixed with this app's package, com.talsazo.multi.
           */
          public static final String C2D_MESSAGE = "com.talsazo.multi.permission.C2D_MESSAGE";
     }
}
