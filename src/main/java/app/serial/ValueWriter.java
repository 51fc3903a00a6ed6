package app.serial;

/**
 * An output that accepts characters, strings and long values.
 */
public interface ValueWriter
{
    /**
     * Implementations decide the encoding; the interface fixes only argument types.
     */
    void writeAscii(String ascii);

    void writeUtf8(String ascii);

    void writeChar(char character);

    void writeLong(long value);
}
