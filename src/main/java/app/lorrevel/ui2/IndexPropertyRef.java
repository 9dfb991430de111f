package app.lorrevel.ui2;

import q1.k_2;

public final class IndexPropertyRef extends k_2 {
    /**
     * Shared reference that reads PrivateBankRow.index as a boxed Integer.
     */
    public static final IndexPropertyRef INDEX = new IndexPropertyRef("index", "getIndex()I");

    public IndexPropertyRef(String str, String str2) {
        super(str, str2);
    }

    @Override
    public final Object g(Object obj) {
        return Integer.valueOf(((PrivateBankRow) obj).index);
    }
}
