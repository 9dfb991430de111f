/*
 * Four question states, declared as WAITING, READY, EXHAUSTED, then CORRECT.
 */
package app.lorrevel.ui2;

public enum QuestionStatus {
    WAITING,
    READY,
    EXHAUSTED,
    CORRECT;
}
