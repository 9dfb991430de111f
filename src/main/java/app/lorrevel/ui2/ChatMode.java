/*
 * Four chat modes, each carrying a display label string.
 */
package app.lorrevel.ui2;

public enum ChatMode {
    CHAT("学习对话"),
    QUESTION("题目求助"),
    SCRATCHPAD("草稿求助"),
    GRADING("提交答案");

    public final String label;

    private ChatMode(final String label) {
        this.label = label;
    }
}
