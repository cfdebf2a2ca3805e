package br.com.garreria.autopainel;

/**
 * This exception is unchecked because it extends IllegalArgumentException, so callers need not
 * declare it.
 */
public class DataTooLongException extends IllegalArgumentException {

    /**
     * Constructs a {@code DataTooLongException} with no
     * detail message.
     */
    public DataTooLongException() {
        super();
    }

    /**
     * Constructs a {@code DataTooLongException} with the
     * specified detail message.
     *
     * @param s the detail message.
     */
    public DataTooLongException(String s) {
        super(s);
    }

}
