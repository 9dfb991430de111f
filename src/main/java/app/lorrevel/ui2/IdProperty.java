package app.lorrevel.ui2;

/**
 * Reads the question id of a PrivateBankRow. Any other row type throws ClassCastException.
 */
public final class IdProperty extends q1.k_2 {
    public static final IdProperty ID = new IdProperty("id", "getId()Ljava/lang/String;");

    public IdProperty(String name, String signature) {
        super(name, signature);
    }

    @Override
    public final Object g(Object row) {
        return ((PrivateBankRow) row).question.id;
    }
}
