/*
 * Holds four literal ints, v1 to v4, and three named ints that copy R.xml fields at class
 * initialization.
 */
package app.devices;

public abstract class PluralIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int generalPreferences = R.xml.general_preferences;

  public static int callPreferences = R.xml.call_preferences;

  public static int backup_preferences = R.xml.backup_preferences;

  static {
    v1 = 2132082692;
    v2 = 2132082696;
    v3 = 2132082697;
    v4 = 2132082698;
  }
}
