/*
 * Holds a single fixed int constant, id, in an abstract holder class.
 */
package app.resids;

public abstract class LayoutIds {
    public static final int id = 2130968909;
}
