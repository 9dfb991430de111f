package app.lorrevel.ui2

/**
 * What must be answered before play opens (the "playUnlock" setting): nothing, the day's new
 * questions, or all of the day's questions. value is the code stored in the settings JSON.
 */
enum class UnlockMode(@JvmField val value: String, @JvmField val label: String) {
    NONE("none", "不需要先答题"),
    NEW("new", "先答完今天的新题"),
    ALL("all", "先答完今天的题目");

    companion object {
        /** Throws IllegalArgumentException for a code that matches no value. */
        @JvmStatic
        fun parse(code: String): UnlockMode = entries.firstOrNull { it.value == code } ?: throw IllegalArgumentException("可玩条件无效")
    }
}
