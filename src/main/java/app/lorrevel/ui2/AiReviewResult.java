/*
 * Holds two flags from an AI review, allowed and selfHarm, as an immutable value whose equality,
 * hash and string form all come from both fields.
 */
package app.lorrevel.ui2;

public final class AiReviewResult {
    public final boolean allowed;
    public final boolean selfHarm;

    public AiReviewResult(boolean z, boolean z2) {
        this.allowed = z;
        this.selfHarm = z2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AiReviewResult)) {
            return false;
        }
        AiReviewResult aiReviewResult = (AiReviewResult) obj;
        return this.allowed == aiReviewResult.allowed && this.selfHarm == aiReviewResult.selfHarm;
    }

    @Override
    public final int hashCode() {
        // Gives 31 * hash(allowed) + hash(selfHarm), so equal results hash alike; for example
        // (true, false) gives 31 * 1231 + 1237 = 39398.
        return Boolean.hashCode(this.selfHarm) + (Boolean.hashCode(this.allowed) * 31);
    }

    @Override
    public final String toString() {
        return "AiReview(allowed=" + this.allowed + ", selfHarm=" + this.selfHarm + ")";
    }
}
