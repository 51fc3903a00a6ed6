/*
 * Two public static lookup arrays, 126 bytes and 117 chars, shared by whichever code indexes them.
 */
package app.serial;

/**
 * The lookup tables that CharCodec indexes: byteCodes by char below '~', charCodes by code below
 * 117.
 */
public abstract class CharTables {
    public static final byte[] byteCodes = new byte[126];
    public static final char[] charCodes = new char[117];
}
