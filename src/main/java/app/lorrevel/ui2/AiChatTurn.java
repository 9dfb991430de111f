/*
 * Immutable record of one tutor chat exchange: an id, the question, the answer, and whether an
 * image came with it. Equality, hashing and the string form all cover the same four fields.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

import d1.HashUtils;

public final class AiChatTurn {
    public final String answer;
    public final String question;
    public final boolean hasImage;
    public final String turnId;

    /**
     * Arguments come in the order id, question, answer, image flag, which differs from the order
     * the fields are declared in. Call sites must follow this order.
     */
    public AiChatTurn(String string, String string2, String string3, boolean bl) {
        this.turnId = string;
        this.question = string2;
        this.answer = string3;
        this.hasImage = bl;
    }

    /**
     * Two turns are equal only when all four fields match. Intrinsics.areEqual lets a null string
     * compare equal to another null.
     */
    public final boolean equals(Object object) {
        AiChatTurn aiChatTurn;
        if (this == object) {
            return true;
        }
        if (!(object instanceof AiChatTurn)) {
            return false;
        }
        AiChatTurn aiChatTurn2 = (AiChatTurn)object;
        if (!Intrinsics.areEqual(this.turnId, aiChatTurn2.turnId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.question, aiChatTurn2.question)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.answer, aiChatTurn2.answer)) {
            return false;
        }
        return this.hasImage == (aiChatTurn = (AiChatTurn)object).hasImage;
    }

    public final int hashCode() {
        // Starts from turnId's hash times 31, then folds question and answer in through
        // HashUtils.addHash with factor 31. The image flag's hash is added last.
        int n = HashUtils.addHash(HashUtils.addHash(this.turnId.hashCode() * 31, 31, this.question), 31, this.answer);
        return Boolean.hashCode(this.hasImage) + n;
    }

    public final String toString() {
        // turnId is printed under the label "id".
        return "AiChatTurn(id=" + this.turnId + ", question=" + this.question + ", answer=" + this.answer + ", hasImage=" + this.hasImage + ")";
    }
}
