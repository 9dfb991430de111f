package usage

/** Told of each usage sample LorreVel records: the span [since, now] and the packages in it. */
fun interface UsageListener {
    fun onUsage(since: Long, now: Long, packages: Set<*>)
}
