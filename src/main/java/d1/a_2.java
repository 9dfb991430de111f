package d1;

import app.lorrevel.ui2.ImageAnswerPanel;
import app.lorrevel.ui2.ManualRules;
import app.lorrevel.ui2.QuizStatsBuilder;
import app.lorrevel.ui2.ScratchView;
import app.velbetra.android.lorrevel.FeedbackActivity;

import android.graphics.Canvas;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several one-argument callbacks in one class: kind picks the one that invoke runs, and captured
 * holds the value the callback was built with. Each kind casts captured and the argument to its
 * own types, so a kind paired with the wrong values throws ClassCastException.
 */
public final class a_2 implements Function1 {
    public final int kind;
    public final Object captured;

    public a_2(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object arg) {
        try {
            switch (this.kind) {
                case 4: {
                    // The edited answer image from the image dialog. A panel closed while the
                    // dialog was open keeps no image, so onChanged does not fire after close.
                    ImageAnswerPanel panel = (ImageAnswerPanel) this.captured;
                    String imageUrl = (String) arg;
                    if (!panel.closed) {
                        panel.setImageUrl(imageUrl);
                    }
                    return Unit.INSTANCE;
                }
                case 5: {
                    // System back on the feedback screen leaves it, as its "返回" button does.
                    FeedbackActivity activity = (FeedbackActivity) this.captured;
                    activity.finish();
                    return Unit.INSTANCE;
                }
                case 9: {
                    // Overlay: reads the AI comment aloud with the overlay's speaker, starting one
                    // on first use; the overlay stops and drops it when it closes.
                    app.lorrevel.ui2.LorreVelOverlay overlay = (app.lorrevel.ui2.LorreVelOverlay) this.captured;
                    app.lorrevel.ui2.QuestionSpeaker speaker = overlay.getSettingsListener();
                    if (speaker == null) {
                        speaker = new app.lorrevel.ui2.QuestionSpeaker(overlay.getService(), true, null);
                        overlay.setSettingsListener(speaker);
                    }
                    speaker.speakQuestion((String) arg);
                    return Unit.INSTANCE;
                }
                case 11: {
                    // A state update that replaces the stored manual rules with the given ones.
                    ManualRules rules = (ManualRules) this.captured;
                    JSONObject state = (JSONObject) arg;
                    state.put("manualRules", rules.toJson());
                    return Unit.INSTANCE;
                }
                case 12: {
                    // Keeps the days on or after the captured day. FamilySync adds that day to the
                    // result itself, so whether it passes here makes no difference there.
                    LocalDate from = (LocalDate) this.captured;
                    LocalDate day = (LocalDate) arg;
                    return Boolean.valueOf(day.compareTo(from) >= 0);
                }
                case 13: {
                    // A state update that stores the first-run phase under the enum constant's
                    // name, which is what LorreVel.getFirstRunPhase reads back.
                    Enum phase = (Enum) this.captured;
                    JSONObject state = (JSONObject) arg;
                    state.put("firstRunPhase", phase.name());
                    return Unit.INSTANCE;
                }
                case 15:
                    // ScratchView: commits the finished line in the chosen colour, not the preview.
                    ((ScratchView) this.captured).drawSegment((Canvas) arg, false);
                    return Unit.INSTANCE;
                case 16:
                    return parseFindings((Map) this.captured, (String) arg);
                default:
                    throw new IllegalArgumentException("Unknown callback kind " + this.kind);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the AI reply of a study report. candidates maps each finding list ("strengths",
     * "weaknesses", "improved_domains", "next_suggestions") to the domains the statistics allow in
     * it, each a JSONObject with category_id and name. The reply must be a JSON object (fences are
     * stripped by parseJsonFromReply) that holds, for each list, an array of {category_id, text}.
     * Every entry must name a distinct candidate of its list and carry a non-blank text; any
     * other reply throws, so the caller can retry. The name shown is the candidate's own, not the
     * AI's. A list with no candidates may be missing from the reply.
     */
    static JSONObject parseFindings(Map candidates, String reply) throws JSONException {
        JSONObject parsed = QuizStatsBuilder.parseJsonFromReply(reply);
        Iterator<String> replyKeys = parsed.keys();
        while (replyKeys.hasNext()) {
            String key = replyKeys.next();
            if (!candidates.containsKey(key)) {
                throw new IllegalArgumentException("Unexpected finding list " + key);
            }
        }
        JSONObject findings = new JSONObject();
        for (Map.Entry entry : (Set<Map.Entry>) candidates.entrySet()) {
            String key = (String) entry.getKey();
            Map<String, JSONObject> byId = new LinkedHashMap<>();
            for (Object candidate : (List) entry.getValue()) {
                JSONObject domain = (JSONObject) candidate;
                byId.put(domain.getString("category_id"), domain);
            }
            JSONArray picked = parsed.optJSONArray(key);
            if (picked == null) {
                // Absent or not an array: acceptable only for a list nothing could go into.
                if (!byId.isEmpty()) {
                    throw new IllegalArgumentException("Missing finding list " + key);
                }
                findings.put(key, new JSONArray());
                continue;
            }
            Set<String> seen = new HashSet<>();
            JSONArray items = new JSONArray();
            for (int index = 0; index < picked.length(); index++) {
                JSONObject item = picked.getJSONObject(index);
                String id = item.getString("category_id").trim();
                JSONObject domain = byId.get(id);
                if (domain == null || !seen.add(id)) {
                    throw new IllegalArgumentException("Finding " + key + " names an unknown or repeated domain " + id);
                }
                String text = item.getString("text").trim();
                if (text.isEmpty()) {
                    throw new IllegalArgumentException("Finding " + key + " for " + id + " has no text");
                }
                items.put(new JSONObject().put("category_id", id).put("name", domain.getString("name")).put("text", text));
            }
            findings.put(key, items);
        }
        return findings;
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
