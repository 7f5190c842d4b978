/*
 * Holds one public static int id that is not final, so any code can reassign it.
 */
package app.ids;

public abstract class ResourceIds {
    public static int layoutId = 2131297016;
}
