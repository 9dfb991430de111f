package q1;

/** Stand-in for outside code: another name the code uses for Kotlin's Intrinsics (see q1.h). */
public final class Intrinsics extends q1.h {
}
