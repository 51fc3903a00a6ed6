package app.serial;

/**
 * Lookups into the tables of CharTables, with 0 for codes outside them.
 */
public abstract class CharCodec
{
    /**
     * '~' and every char above it map to 0, as do codes 117 and up.
     */
    public static final byte toByteCode(final char c)
    {
        return c < '~' ? CharTables.byteCodes[c] : 0;
    }

    public static final char fromCharCode(final int i)
    {
        return i < 117 ? CharTables.charCodes[i] : 0;
    }

}
