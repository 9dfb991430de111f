/*
 * Lookup table from ChatMode ordinal to a 1-based case number, sized by the enum's value count.
 * Slot i holds i+1 for the first four ordinals, and each store sits in its own NoSuchFieldError
 * catch.
 */
package app.lorrevel.ui2;

public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$app$Mode;

    static {
        int[] iArr = new int[ChatMode.values().length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            iArr[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            iArr[3] = 4;
        } catch (NoSuchFieldError unused4) {
        }
        $SwitchMap$app$Mode = iArr;
    }
}
