package app.lorrevel.ui2;

import java.util.Objects;

/**
 * An install outcome to show the parent as a message.
 */
public final class AppMessage implements Marker {
    public final String message;

    public AppMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppMessage && Objects.equals(((AppMessage) other).message, message);
    }

    @Override
    public int hashCode() {
        return message.hashCode();
    }

    @Override
    public String toString() {
        return "Message(message=" + message + ")";
    }
}
