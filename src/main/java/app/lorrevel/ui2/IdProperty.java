/*
 * Kotlin property reference named id on PrivateBankRow, whose get returns the id of the row's
 * question; ID is a shared instance.
 */
package app.lorrevel.ui2;

public final class IdProperty extends kotlin.jvm.internal.PropertyReference1Impl {
    public static final IdProperty ID = new IdProperty("id", "getId()Ljava/lang/String;");

    public IdProperty(String name, String signature) {
        super(PrivateBankRow.class, name, signature, 0);
    }

    @Override
    public final Object get(Object row) {
        return ((PrivateBankRow) row).question.id;
    }
}
