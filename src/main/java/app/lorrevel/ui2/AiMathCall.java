/*
 * Immutable value record of one tool call, with field-by-field equality, hash and text form, so
 * equal calls match as set members or map keys.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

// 一次工具调用：标识、名称与参数。
public final class AiMathCall {
    public final String id;
    public final String name;
    public final String arguments;

    public AiMathCall(String id, String name, String arguments) {
        this.id = id;
        this.name = name;
        this.arguments = arguments;
    }

    /**
     * Equal only to another AiMathCall whose three fields all match; Intrinsics.areEqual counts
     * two null fields as equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AiMathCall)) {
            return false;
        }
        AiMathCall call = (AiMathCall) other;
        if (!Intrinsics.areEqual(this.id, call.id) || !Intrinsics.areEqual(this.name, call.name) || !Intrinsics.areEqual(this.arguments, call.arguments)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Calls hashCode on id and arguments directly, so unlike equals it needs both of them to
        // be non-null.
        return this.arguments.hashCode() + d1.c_2.a(this.id.hashCode() * 31, 31, this.name);
    }

    public String toString() {
        String id = this.id;
        String name = this.name;
        return "AiMathCall(id=" + id + ", name=" + name + ", arguments=" + this.arguments + ")";
    }

}
