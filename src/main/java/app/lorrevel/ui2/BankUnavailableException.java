package app.lorrevel.ui2;

/**
 * Some questions of a remote-bank command are no longer in the public catalog.
 */
public final class BankUnavailableException extends IllegalStateException {
    public BankUnavailableException(String message) {
        super(message);
    }
}
