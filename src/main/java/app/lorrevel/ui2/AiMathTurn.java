/*
 * Value object bundling a text list, a reasoning string and a calls list; equals, hashCode and
 * toString are all computed from these three fields.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;

public final class AiMathTurn {
    public final String reasoning;
    public final ArrayList text;
    public final ArrayList calls;

    public AiMathTurn(ArrayList arrayList, String str, ArrayList arrayList2) {
        this.text = arrayList;
        this.reasoning = str;
        this.calls = arrayList2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Lists compare element by element, so two turns built from equal contents are equal; all
        // three fields are dereferenced here, so none may be null.
        return (obj instanceof AiMathTurn) && this.text.equals(((AiMathTurn) obj).text) && this.reasoning.equals(((AiMathTurn) obj).reasoning) && this.calls.equals(((AiMathTurn) obj).calls);
    }

    @Override
    public final int hashCode() {
        // Mutating either list after the turn is placed in a hash-based collection changes this
        // value and leaves the entry unreachable.
        return this.calls.hashCode() + d1.c_2.a(this.text.hashCode() * 31, 31, this.reasoning);
    }

    @Override
    public final String toString() {
        return "AiMathTurn(text=" + this.text + ", reasoning=" + this.reasoning + ", calls=" + this.calls + ")";
    }
}
