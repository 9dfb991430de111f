/*
 * Holds one quiz question as an immutable value and derives what the quiz screens need from it.
 * When rich content is present it takes priority for the stem and option parts; otherwise those
 * parts are built from the plain text, image and option strings. isCorrect grades an answer by
 * type, toJson writes the fields for storage, and getAnswerKeys gathers image ids from the stem,
 * the options and the solution. equals, hashCode and toString cover all ten fields.
 */
package app.lorrevel.ui2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class QuizQuestion {
    public final List answers;
    public final String answer;
    public final String id;
    public final String image;
    public final List options;
    public final String text;
    public final String type;
    public final QuestionContent content;
    public final boolean aiGrade;
    public final String originMistakeId;

    /**
     * No argument is checked; getContentParts and toJson call length() on text, image and
     * originMistakeId, so those must not be null.
     */
    public QuizQuestion(String id, String text, List options, String answer, String type, String image, List answers, String originMistakeId, boolean aiGrade, QuestionContent questionContent) {
        this.id = id;
        this.text = text;
        this.options = options;
        this.answer = answer;
        this.type = type;
        this.image = image;
        this.answers = answers;
        this.originMistakeId = originMistakeId;
        this.aiGrade = aiGrade;
        this.content = questionContent;
    }

    /**
     * Mask bits replace arguments with defaults: 0x10 forces type "choice", 0x20 forces image "",
     * and 0x40 replaces answers with d1.s_2.a. originMistakeId is always "", aiGrade false and
     * content null. Example: mask 0x30 ignores both the type and image arguments.
     */
    public QuizQuestion(String id, String text, List options, String answer, String type, String image, List answers, int mask) {
        this(id, text, options, answer, (mask & 0x10) != 0 ? "choice" : type, (mask & 0x20) != 0 ? "" : image,
                (mask & 0x40) != 0 ? d1.s_2.a : answers, "", false, null);
    }

    /**
     * The id is always replaced by idMistake; originMistakeId comes from src when bit 0x80 is set,
     * else from the argument, and every other field is taken from src.
     */
    public static QuizQuestion copyWith(QuizQuestion src, String idMistake, String originMistakeId, int mask) {
        String originMistakeId2 = (mask & 0x80) != 0 ? src.originMistakeId : originMistakeId;
        return new QuizQuestion(idMistake, src.text, src.options, src.answer, src.type, src.image, src.answers, originMistakeId2, src.aiGrade, src.content);
    }

    public final boolean isImageSet() {
        return Intrinsics.areEqual(this.type, "image-set");
    }

    /**
     * Rich content options win. Otherwise each plain option string becomes its own list holding
     * one TextValue part.
     */
    public final List getOptionParts() {
        QuestionContent content = this.content;
        if (content != null) {
            List options = content.options;
            if (options != null) {
                return options;
            }
        }
        ArrayList list = new ArrayList(d1.l_2.Z(this.options));
        for (String option : (Iterable<String>) this.options) {
            list.add(a.a_2.y(new TextValue(option)));
        }
        return list;
    }

    public final List getContentParts() {
        QuestionContent questionContent = this.content;
        if (questionContent != null) {
            return questionContent.stem;
        }
        String textVal = this.text;
        // An empty text or image contributes no part of its own and is passed on as null.
        if (textVal.length() <= 0) {
            textVal = null;
        }
        TextValue textPart = textVal != null ? new TextValue(textVal) : null;
        String imageVal = this.image;
        if (imageVal.length() <= 0) {
            imageVal = null;
        }
        return d1.j_2.g0(new QuestionPart[]{textPart, imageVal != null ? new ImageItem(imageVal, "") : null});
    }

    /**
     * Types whose answer is typed in rather than picked from options.
     */
    public final boolean needsTypedAnswer() {
        return Intrinsics.areEqual(this.type, "blank") || Intrinsics.areEqual(this.type, "short-answer") || isImageSet();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QuizQuestion)) {
            return false;
        }
        QuizQuestion other = (QuizQuestion) o;
        if (!Intrinsics.areEqual(this.id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.text, other.text)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.options, other.options)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.answer, other.answer)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, other.type)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.image, other.image)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.answers, other.answers)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.originMistakeId, other.originMistakeId)) {
            return false;
        }
        if (this.aiGrade != other.aiGrade) {
            return false;
        }
        return Intrinsics.areEqual(this.content, other.content);
    }

    /**
     * Labels are single choice, one image with several questions, short answer, fill in the blank
     * and multiple choice. Example: type "blank" with index 4 gives "填空题 · 第 4 题". An unknown type
     * gets an empty label and goes to d1.c_2.c with the index alone.
     */
    public final String getDisplayTitle(int index) {
        String str;
        switch (this.type) {
            case "choice":
                str = "单选题";
                break;
            case "image-set":
                str = "一图多题";
                break;
            case "short-answer":
                str = "简述题";
                break;
            case "blank":
                str = "填空题";
                break;
            case "multi":
                str = "多选题";
                break;
            default:
                str = "";
                break;
        }
        if (str.length() == 0) {
            return d1.c_2.c(index, "第 ", " 题");
        }
        return str + " · 第 " + index + " 题";
    }

    /**
     * Image ids in first-seen order with duplicates dropped, read from the stem parts, every
     * option's parts flattened together, and the solution parts when content has them.
     */
    public final LinkedHashSet getAnswerKeys() {
        List stem = getContentParts();
        Iterable optionParts = getOptionParts();
        ArrayList flat = new ArrayList();
        for (Iterable part : (Iterable<Iterable>) optionParts) {
            d1.p_2.b0(part, flat);
        }
        ArrayList parts = d1.k_2.s0(stem, flat);
        QuestionContent questionContent = this.content;
        List solution = questionContent != null ? questionContent.solution : null;
        List images = Dialogs.imageItems(d1.k_2.s0(parts, solution == null ? d1.s_2.a : solution));
        LinkedHashSet keys = new LinkedHashSet();
        for (Object o : images) {
            keys.add(((ImageItem) o).id);
        }
        return keys;
    }

    public final JSONObject toJson() {
        try {
            JSONObject object = new JSONObject().put("id", this.id).put("text", this.text)
                    .put("options", new JSONArray(this.options)).put("answer", this.answer).put("type", this.type)
                    .put("image", this.image).put("answers", new JSONArray(this.answers)).put("aiGrade", this.aiGrade);
            // An empty originMistakeId is left out of the JSON, as is a null content.
            if (this.originMistakeId.length() > 0) {
                object.put("originMistakeId", this.originMistakeId);
            }
            QuestionContent questionContent = this.content;
            if (questionContent != null) {
                object.put("content", questionContent.toJson());
            }
            return object;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * image-set never grades as correct here. short-answer and blank fall through to the
     * written-answer checks below. multi needs equal lengths and equal results of y1.i_2.D0 on
     * both strings. Any other type needs an exact, case-sensitive match.
     */
    public final boolean isCorrect(String value) {
        switch (this.type) {
            case "image-set":
                return false;
            case "short-answer":
            case "blank":
                break;
            case "multi":
                return value.length() == this.answer.length() && y1.i_2.D0(value).equals(y1.i_2.D0(this.answer));
            default:
                return value.equals(this.answer);
        }
        boolean matched = false;
        QuestionContent questionContent = this.content;
        if (questionContent != null) {
            WrittenScoring scoring = questionContent.scoring;
            if (scoring != null) {
                // Expected values are normalized by the same scoring rules as the input, so both
                // sides compare like for like.
                ArrayList expected = scoring.values;
                ArrayList normalizedExpected = new ArrayList(d1.l_2.Z(expected));
                for (Object o : expected) {
                    normalizedExpected.add(WrittenScoring.normalizeAnswer(scoring, (String) o));
                }
                List given;
                // With zero or one expected value the whole input is one answer; it is split only
                // when several are expected.
                if (expected.size() <= 1) {
                    given = a.a_2.y(WrittenScoring.normalizeAnswer(scoring, value));
                } else {
                    // Several expected answers: split the input on Latin and CJK separators.
                    Pattern pattern = Pattern.compile("[,\uff0c\u3001;\uff1b\\n]");
                    y1.i_2.u0(0);
                    Matcher matcher = pattern.matcher(value);
                    Iterable pieces;
                    // Example: "a，b\nc" splits into ["a","b","c"]; a trailing separator leaves an
                    // empty last piece, so "a,b," gives ["a","b",""].
                    if (!matcher.find()) {
                        pieces = a.a_2.y(value.toString());
                    } else {
                        ArrayList split = new ArrayList(10);
                        int start = 0;
                        do {
                            split.add(value.subSequence(start, matcher.start()).toString());
                            start = matcher.end();
                        } while (matcher.find());
                        split.add(value.subSequence(start, value.length()).toString());
                        pieces = split;
                    }
                    ArrayList normalizedGiven = new ArrayList(d1.l_2.Z(pieces));
                    for (String piece : (Iterable<String>) pieces) {
                        normalizedGiven.add(WrittenScoring.normalizeAnswer(scoring, piece));
                    }
                    given = normalizedGiven;
                }
                // When unordered, both lists pass through d1.k_2.u0 before comparing; otherwise
                // they must match element by element in order, so the piece count must equal the
                // expected count.
                matched = scoring.unordered
                        ? d1.k_2.u0(given).equals(d1.k_2.u0(normalizedExpected))
                        : given.equals(normalizedExpected);
            }
        }
        // Fallback when there is no scoring or it did not match: the input counts if
        // GateHelpers.normalizeText gives the same result for it as for any accepted answer, with
        // answer itself used when answers is empty.
        if (!matched) {
            List accepted = this.answers;
            if (accepted.isEmpty()) {
                accepted = a.a_2.y(this.answer);
            }
            boolean any = false;
            for (Object o : accepted) {
                if (Intrinsics.areEqual(GateHelpers.normalizeText((String) o), GateHelpers.normalizeText(value))) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same ten fields that equals compares, with a null content adding 0.
        int textHash = d1.c_2.a(this.id.hashCode() * 31, 31, this.text);
        int imageHash = d1.c_2.a(d1.c_2.a(d1.c_2.a((this.options.hashCode() + textHash) * 31, 31, this.answer), 31, this.type), 31, this.image);
        int flagsHash = d1.c_2.b(d1.c_2.a((this.answers.hashCode() + imageHash) * 31, 31, this.originMistakeId), 31, this.aiGrade);
        QuestionContent questionContent = this.content;
        return flagsHash + (questionContent == null ? 0 : questionContent.hashCode());
    }

    public String toString() {
        return "QuizQuestion(id=" + this.id + ", text=" + this.text + ", options=" + this.options + ", answer=" + this.answer + ", type=" + this.type + ", image=" + this.image + ", answers=" + this.answers + ", originMistakeId=" + this.originMistakeId + ", aiGrade=" + this.aiGrade + ", content=" + this.content + ')';
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
