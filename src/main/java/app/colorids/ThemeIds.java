/*
 * Groups three fixed int constants under an abstract holder class that is not instantiated
 * directly.
 */
package app.colorids;

public abstract class ThemeIds {
    public static final int light = 2130968622;
    public static final int dark = 2130969204;
    public static final int accent = 2130969441;
}
