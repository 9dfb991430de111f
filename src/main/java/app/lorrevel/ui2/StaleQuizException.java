/*
 * IllegalArgumentException with a fixed message; AnswerSubmitTask shows an
 * IllegalArgumentException's message directly in its status text.
 */
package app.lorrevel.ui2;

public final class StaleQuizException extends IllegalArgumentException {
    public StaleQuizException() {
        super("题目或规则已更新，请重新提交。");
    }
}
