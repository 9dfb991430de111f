/*
 * Immutable set of four colour ints, face, rim, text and shine, with value equality, a hash over
 * all four and a readable toString.
 */
package app.lorrevel.ui2;

/**
 * Colours used to draw a coin.
 */
public final class CoinLook {
    public final int face;
    public final int rim;
    public final int text;
    public final int shine;

    public CoinLook(int face, int rim, int text, int shine) {
        this.face = face;
        this.rim = rim;
        this.text = text;
        this.shine = shine;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CoinLook)) {
            return false;
        }
        CoinLook other = (CoinLook) obj;
        if (this.face != other.face) {
            return false;
        }
        if (this.rim != other.rim) {
            return false;
        }
        if (this.text != other.text) {
            return false;
        }
        return this.shine == other.shine;
    }

    @Override
    public final int hashCode() {
        // Folds the four fields in declaration order with multiplier 31. For example, face 1, rim
        // 2, text 3, shine 4 gives ((1*31+2)*31+3)*31+4 = 31810, so swapping any two colours
        // changes the hash.
        return (((((Integer.hashCode(this.face) * 31) + Integer.hashCode(this.rim)) * 31) + Integer.hashCode(this.text)) * 31) + Integer.hashCode(this.shine);
    }

    @Override
    public final String toString() {
        return "CoinLook(face=" + this.face + ", rim=" + this.rim + ", text=" + this.text + ", shine=" + this.shine + ")";
    }
}
