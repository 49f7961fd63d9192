/*
 * Constants for the app's C2D_MESSAGE permission name and a field holding the string "android".
 */
package ru.sytario.main;

public final class Manifest
{
  public static final class permission
  {
    public static final java.lang.String C2D_MESSAGE = "ru.sytario.main.permission.C2D_MESSAGE";
    public static final java.lang.String android = "android";
  }
}
