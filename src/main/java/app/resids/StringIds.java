/*
 * Holds a single fixed int constant, id, in an abstract holder class.
 */
package app.resids;

public abstract class StringIds {
    public static final int id = 2131952748;
}
