/*
 * Holds one question's stem parts, option lists, solution, catalog metadata and optional written
 * scoring as a value type, with equality and hashing over all seven fields. toJson writes the same
 * data into a JSON object. It always includes stem, options and solution, and adds the catalog
 * fields and scoring only when they are present.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class QuestionContent {
    public final ArrayList<QuestionPart> stem;
    public final List options;
    public final List solution;
    public final String catalogId;
    public final WrittenScoring scoring;
    public final String catalogTopic;
    public final String catalogVersion;

    /**
     * Only options, solution and catalogTopic are null-checked, yet toJson, equals and hashCode
     * also call into stem, catalogId and catalogVersion, so those need non-null values too.
     */
    public QuestionContent(ArrayList<QuestionPart> stem, List options, List solution, String catalogId, WrittenScoring scoring, String catalogTopic, String catalogVersion) {
        Intrinsics.checkNotNullParameter(options, "options");
        Intrinsics.checkNotNullParameter(solution, "solution");
        Intrinsics.checkNotNullParameter(catalogTopic, "catalogTopic");
        this.stem = stem;
        this.options = options;
        this.solution = solution;
        this.catalogId = catalogId;
        this.scoring = scoring;
        this.catalogTopic = catalogTopic;
        this.catalogVersion = catalogVersion;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject().put("stem", Dialogs.toJsonArray(this.stem));
        List<List<String>> list1 = this.options;
        // Each option is itself a list, so options becomes an array of arrays, one per option, in
        // list order.
        ArrayList ant = new ArrayList<>(d1.l_2.Z(list1));
        for (List list2 : list1) {
            ant.add(Dialogs.toJsonArray(list2));
        }
        JSONObject put = jsonObject.put("options", new JSONArray(ant)).put("solution", Dialogs.toJsonArray(this.solution));
        // Empty catalog strings are left out rather than written as empty values; for example,
        // catalogTopic "" with catalogVersion "3" writes only catalogVersion, plus catalogId if
        // that is non-empty.
        if (this.catalogId.length() > 0) {
            put.put("catalogId", this.catalogId);
        }
        if (this.catalogTopic.length() > 0) {
            put.put("catalogTopic", this.catalogTopic);
        }
        if (this.catalogVersion.length() > 0) {
            put.put("catalogVersion", this.catalogVersion);
        }
        WrittenScoring writtenScoring = this.scoring;
        if (writtenScoring != null) {
            // With scoring present, the result gains a nested scoring object holding values,
            // unordered and percent; with none, no scoring key is written.
            return put.put("scoring", new JSONObject().put("values", new JSONArray(writtenScoring.values)).put("unordered", writtenScoring.unordered).put("percent", writtenScoring.percent));
        }
        return put;
    }

    public final boolean equals(Object other) {
        return this == other || ((other instanceof QuestionContent) && this.stem.equals(((QuestionContent) other).stem) && Intrinsics.areEqual(this.options, ((QuestionContent) other).options) && Intrinsics.areEqual(this.solution, ((QuestionContent) other).solution) && this.catalogId.equals(((QuestionContent) other).catalogId) && Intrinsics.areEqual(this.scoring, ((QuestionContent) other).scoring) && Intrinsics.areEqual(this.catalogTopic, ((QuestionContent) other).catalogTopic) && this.catalogVersion.equals(((QuestionContent) other).catalogVersion));
    }

    public final int hashCode() {
        // A null scoring contributes 0, and every other field feeds the same 31-based mix over the
        // fields that equals checks.
        int r = d1.c_2.a((this.solution.hashCode() + ((this.options.hashCode() + (this.stem.hashCode() * 31)) * 31)) * 31, 31, this.catalogId);
        WrittenScoring writtenScoring = this.scoring;
        return this.catalogVersion.hashCode() + d1.c_2.a((r + (writtenScoring == null ? 0 : writtenScoring.hashCode())) * 31, 31, this.catalogTopic);
    }

    public final String toString() {
        return "QuestionContent(stem=" + this.stem + ", options=" + this.options + ", solution=" + this.solution + ", catalogId=" + this.catalogId + ", scoring=" + this.scoring + ", catalogTopic=" + this.catalogTopic + ", catalogVersion=" + this.catalogVersion + ")";
    }
}
