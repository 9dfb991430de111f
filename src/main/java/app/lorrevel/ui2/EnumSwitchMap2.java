/*
 * Builds a table with one slot per BlockReason constant, storing 1 in slot 1 and 2 in slot 3;
 * every other slot stays 0.
 */
package app.lorrevel.ui2;

public abstract class EnumSwitchMap2 {
    public static final int[] $SwitchMap$app$lorrevel$ui2$GateMode;

    static {
        int[] is = new int[BlockReason.values().length];
        try {
            is[1] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            is[3] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$lorrevel$ui2$GateMode = is;
    }
}
