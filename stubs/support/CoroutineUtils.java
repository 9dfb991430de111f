package support;

/** Stand-in for outside code: another name of the merged Result and collection helpers (see a.CoroutineUtils). */
public final class CoroutineUtils extends a.CoroutineUtils {
}
