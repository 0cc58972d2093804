package app.text;

import java.io.Serializable;
import java.io.Writer;

/**
 * {@link Writer} implementation that outputs to a {@link StringBuilder}.
 * <p>
 * <strong>NOTE:</strong> This implementation, as an alternative to {@link java.io.StringWriter}, 
 * provides an <strong>un-synchronized</strong> (i.e. for use in a single thread) implementation.
 * For safe usage with multiple {@link Thread}s then {@link java.io.StringWriter}
 * </p>
 *
 */
public class StringBuilderWriter extends Writer implements Serializable {

    private final StringBuilder builder;

    /**
     * Constructs a new {@link StringBuilderWriter} with the specified capacity.
     *
     * @param capacity The initial capacity of the underlying {@link StringBuilder}
     */
    public StringBuilderWriter(final int capacity) {
        // A negative capacity makes the StringBuilder constructor throw
        // NegativeArraySizeException.
        this.builder = new StringBuilder(capacity);
    }

    /**
     * Appends a character to the {@link StringBuilder}.
     *
     * @param value The character to append
     * @return This writer instance
     */
    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    /**
     * Appends a character sequence to the {@link StringBuilder}.
     *
     * @param value The character sequence to append
     * @return This writer instance
     */
    @Override
    public Writer append(final CharSequence value) {
        // A null sequence appends the four characters "null", unlike write(String), which ignores
        // null.
        builder.append(value);
        return this;
    }

    /**
     * Appends part of a character sequence to the {@link StringBuilder}.
     *
     * @param value      The character sequence to append
     * @param start      The index of the first character
     * @param end        The index of the last character + 1
     * @return This writer instance
     */
    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        // A null value is treated as "null". An out-of-range start or end makes StringBuilder
        // throw IndexOutOfBoundsException.
        builder.append(value, start, end);
        return this;
    }

    /**
     * Does nothing - this method is not needed for a {@link StringBuilder}.
     */
    @Override
    public void close() {
        // no need to close a StringBuilder
    }

    /**
     * Does nothing - this method is not needed for a {@link StringBuilder}.
     */
    @Override
    public void flush() {
    }

    /**
     * Returns {@link StringBuilder#toString()}.
     *
     * @return The contents of the {@link StringBuilder}.
     */
    @Override
    public String toString() {
        // Each call builds a new String, so later writes do not change earlier results.
        return builder.toString();
    }

    /**
     * Writes a string to the {@link StringBuilder}.
     *
     * @param value The value to write
     */
    @Override
    public void write(final String value) {
        // Null is skipped, so write(null) leaves the content unchanged.
        if (value != null) {
            builder.append(value);
        }
    }

    /**
     * Writes a character buffer to the {@link StringBuilder}.
     *
     * @param value      The value to write
     * @param offset     The index of the first character
     * @param length     The number of characters to write
     */
    @Override
    public void write(final char[] value, final int offset, final int length) {
        // Writer's inherited write(int) and write(char[]) route here. A null buffer is skipped,
        // and a bad offset or length throws from StringBuilder.
        if (value != null) {
            builder.append(value, offset, length);
        }
    }

}
