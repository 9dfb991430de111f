package app.lorrevel.ui2

/** Package-name sets checked against the installed apps' uids (PackageQuery's uid cache). */
object PackageUids {
    /** The packages of [packages] that are installed (have a uid in [uids]), in their order. */
    @JvmStatic
    fun retainWithUid(packages: Set<String>, uids: Map<String, Int>): LinkedHashSet<String> =
        packages.filterTo(LinkedHashSet()) { it in uids }
}
