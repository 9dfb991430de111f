/*
 * Property reference object for PrivateBankRow.index, shared as the single INDEX instance; get
 * reads the field from the given row and returns it boxed as an Integer.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.PropertyReference1Impl;

public final class IndexPropertyRef extends PropertyReference1Impl {
    public static final IndexPropertyRef INDEX = new IndexPropertyRef("index", "getIndex()I");

    public IndexPropertyRef(String str, String str2) {
        super(PrivateBankRow.class, str, str2, 0);
    }

    @Override
    public final Object get(Object obj) {
        return Integer.valueOf(((PrivateBankRow) obj).index);
    }
}
