/*
 * Groups the JSON question records of one category and topic and works out, from them, the records
 * counted as answered and the newest date and answer time. The derived fields are fixed at
 * construction from the questions list, so equality, hashing and toString rely only on category,
 * topic and questions.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class KnowledgePoint {
    public final String category;
    public final String topic;
    public final List questions;
    public final List answeredQuestions;
    public final String latestDate;
    public final long latestAnsweredAt;

    /**
     * Requires a non-empty list whose elements are all JSONObjects: an empty list ends in
     * NoSuchElementException, and any other element type in ClassCastException during the first
     * loop.
     */
    public KnowledgePoint(String category, String topic, List questions) {
        Intrinsics.checkNotNullParameter(category, "category");
        Intrinsics.checkNotNullParameter(topic, "topic");
        Intrinsics.checkNotNullParameter(questions, "questions");
        this.category = category;
        this.topic = topic;
        this.questions = questions;
        List answered = new ArrayList();
        for (Object question : questions) {
            // Only records whose result is exactly unanswered are left out; with results correct,
            // unanswered and wrong, two records are kept.
            if (!Intrinsics.areEqual(((JSONObject) question).optString("result"), "unanswered")) {
                answered.add(question);
            }
        }
        // Falls back to all questions when none has been answered yet.
        List list = answered.isEmpty() ? questions : answered;
        answeredQuestions = list;
        Iterator dateIterator = list.iterator();
        if (dateIterator.hasNext()) {
            // Dates are compared as plain strings, so the maximum is the greatest date text in
            // string order, not a parsed calendar date.
            String latest = ((JSONObject) dateIterator.next()).optString("date");
            while (dateIterator.hasNext()) {
                String candidate = ((JSONObject) dateIterator.next()).optString("date");
                if (latest.compareTo(candidate) < 0) {
                    latest = candidate;
                }
            }
            latestDate = latest;
            Iterator timeIterator = list.iterator();
            if (timeIterator.hasNext()) {
                // Scans the same list for the largest answeredAt; a record without that field
                // reads as 0 through optLong.
                long latestTime = ((JSONObject) timeIterator.next()).optLong("answeredAt");
                while (timeIterator.hasNext()) {
                    long candidateTime = ((JSONObject) timeIterator.next()).optLong("answeredAt");
                    if (latestTime < candidateTime) {
                        latestTime = candidateTime;
                    }
                }
                latestAnsweredAt = latestTime;
                return;
            }
            throw new NoSuchElementException();
        }
        throw new NoSuchElementException();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KnowledgePoint)) {
            return false;
        }
        KnowledgePoint knowledgePoint = (KnowledgePoint) obj;
        if (!Intrinsics.areEqual(this.category, knowledgePoint.category)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.topic, knowledgePoint.topic)) {
            return false;
        }
        return Intrinsics.areEqual(this.questions, knowledgePoint.questions);
    }

    @Override
    public final int hashCode() {
        // Combines the category, topic and questions hashes, the same three fields that equals
        // compares.
        return this.questions.hashCode() + d1.c_2.a(this.category.hashCode() * 31, 31, this.topic);
    }

    @Override
    public final String toString() {
        return "KnowledgePoint(category=" + this.category + ", topic=" + this.topic + ", questions=" + this.questions + ")";
    }
}
