/*
 * Holds ints in static fields: v1 to v4 get the consecutive literals 2130903040 to 2130903043 in
 * the static block, and the named fields copy the matching R.array fields at class initialization.
 */
package app.devices;

public abstract class ArrayIds {
  public static int v1;

  public static int v2;

  public static int v3;

  public static int v4;

  public static int audioSourceNames = R.array.audioSourceNames;

  public static int audioSourceValues = R.array.audioSourceValues;

  public static int extendedAudioSourceNames = R.array.extendedAudioSourceNames;

  public static int extendedAudioSourceValues = R.array.extendedAudioSourceValues;

  static {
    v1 = 2130903040;
    v2 = 2130903041;
    v3 = 2130903042;
    v4 = 2130903043;
  }
}
