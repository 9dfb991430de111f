package usage

/**
 * One package's foreground stretch while usage events are folded: the classes in front, when the
 * stretch began, and per-class pauses whose stop event is still to come. [callback] gets each
 * finished stretch as (start, end).
 */
class PackageSession(@JvmField val callback: (Long, Long) -> Unit) {
    @JvmField
    val activeClasses = LinkedHashSet<String>()

    @JvmField
    var startTime = 0L

    @JvmField
    val pausedCounts = LinkedHashMap<String, Int>()

    /**
     * A paused class leaves the front now; its later stop event is absorbed by the count. The
     * stretch ends when the last class in front pauses.
     */
    fun pause(className: String, time: Long) {
        if (activeClasses.remove(className)) {
            pausedCounts[className] = (pausedCounts[className] ?: 0) + 1
            if (activeClasses.isEmpty()) {
                callback(startTime, time)
            }
        }
    }
}
