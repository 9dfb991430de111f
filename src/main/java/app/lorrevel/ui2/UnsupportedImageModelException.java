/*
 * IllegalStateException with a fixed message and no cause, so any handler catching
 * IllegalStateException also catches it.
 */
package app.lorrevel.ui2;

public final class UnsupportedImageModelException extends IllegalStateException {
    public UnsupportedImageModelException() {
        super("\u5f53\u524d\u6a21\u578b\u65e0\u6cd5\u5904\u7406\u56fe\u7247\uff0c\u8bf7\u5728 AI \u8bbe\u7f6e\u4e2d\u66f4\u6362\u6a21\u578b");
    }
}
