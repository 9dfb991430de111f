/*
 * Records that a provider, model and key hash were tested successfully at testedAt; matches()
 * tells whether a given config and key hash form the same combination.
 */
package app.lorrevel.ui2;

public final class SuccessfulProbe {

    public final String provider;
    public final String model;
    public final byte[] keyHash;
    public final long testedAt;

    public SuccessfulProbe(String provider, String model, byte[] keyHash, long testedAt) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(provider, "provider");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(model, "model");
        this.provider = provider;
        this.model = model;
        this.keyHash = keyHash;
        this.testedAt = testedAt;
    }

    public final boolean matches(AiProviderConfig config, byte[] requestedKeyHash) {
        // MessageDigest.isEqual compares the hash bytes by content, so an array with equal content
        // from another source still matches.
        return kotlin.jvm.internal.Intrinsics.areEqual(provider, config.provider) &&
                kotlin.jvm.internal.Intrinsics.areEqual(model, config.model) &&
                java.security.MessageDigest.isEqual(keyHash, requestedKeyHash);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SuccessfulProbe)) return false;
        SuccessfulProbe that = (SuccessfulProbe) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(provider, that.provider)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(model, that.model)) return false;
        // areEqual on arrays is reference equality, so probes holding separate arrays with the
        // same bytes are unequal, while hashCode, using Arrays.hashCode, still gives them the same
        // hash.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(keyHash, that.keyHash)) return false;
        return testedAt == that.testedAt;
    }

    @Override
    public final int hashCode() {
        int result = provider.hashCode();
        result = result * 31 + model.hashCode();
        result = result * 31 + java.util.Arrays.hashCode(keyHash);
        result = result * 31 + Long.hashCode(testedAt);
        return result;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the hash bytes rather than the array's identity.
        return "SuccessfulProbe(provider=" + provider + ", model=" + model + ", keyHash=" + java.util.Arrays.toString(keyHash) + ", testedAt=" + testedAt + ")";
    }
}
