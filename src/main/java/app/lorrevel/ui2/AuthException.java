/*
 * Unchecked error for a missing parent login, built with either a fixed message or the caller's
 * message.
 */
package app.lorrevel.ui2;

public final class AuthException extends IllegalStateException {
    public AuthException(int unused) {
        super("请先登录家长账号");
    }

    public AuthException(String s) {
        super(s);
    }
}
