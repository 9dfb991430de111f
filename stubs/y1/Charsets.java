package y1;

/** Stand-in for outside code: another name the code uses for Kotlin's Charsets (see y1.a_2). */
public final class Charsets extends y1.a_2 {
}
