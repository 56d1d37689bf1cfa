/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.torvaren.tenx24seven;

public final class Manifest {
  public static final class permission {
    /**
     * A literal-initialized static final String is inlined into classes referencing it.
     */
    public static final java.lang.String C2D_MESSAGE = "com.torvaren.tenx24seven.permission.C2D_MESSAGE";
  }
}
