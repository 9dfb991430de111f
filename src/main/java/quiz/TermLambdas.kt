package quiz

/** Maps one vocabulary line ("term<TAB>note" or a bare term) to its trimmed term. */
object TermLambdas {
    @JvmField
    val TO_TERM: (Any?) -> Any? = { line -> (line as String).substringBefore('\t').trim() }
}
