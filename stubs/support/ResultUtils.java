package support;

/** Stand-in for outside code: another name of the merged Result helpers (see a.CoroutineUtils). */
public final class ResultUtils extends a.CoroutineUtils {
}
