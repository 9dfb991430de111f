/*
 * Immutable value that pairs an attempt id with its parsed question and the raw JSON record it
 * came from, compared field by field.
 */
package app.lorrevel.ui2;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class Attempt {
    public final String id;
    public final QuizQuestion question;
    public final JSONObject record;

    public Attempt(String str, QuizQuestion quizQuestion, JSONObject jSONObject) {
        // Only id is checked for null; question and record may be null.
        Intrinsics.checkNotNullParameter(str, "id");
        this.id = str;
        this.question = quizQuestion;
        this.record = jSONObject;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            return (obj instanceof Attempt) && Intrinsics.areEqual(this.id, ((Attempt) obj).id) && Intrinsics.areEqual(this.question, ((Attempt) obj).question) && Intrinsics.areEqual(this.record, ((Attempt) obj).record);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the hashes as (id*31 + question)*31 + record, with a null question or record
        // counting as 0. Attempts that are equal by equals therefore always share a hash.
        return (this.record == null ? 0 : this.record.hashCode()) + (((this.question == null ? 0 : this.question.hashCode()) + (this.id.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Attempt(id=" + this.id + ", question=" + this.question + ", record=" + this.record + ")";
    }
}
