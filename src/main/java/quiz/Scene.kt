package quiz

/** Where the child asks the AI tutor; the title fills the prompt's 场景 field. */
enum class Scene(val title: String) {
    HOME("首页"),
    QUIZ("答题页"),
}
