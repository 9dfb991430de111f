package app.lorrevel.ui2;

import java.time.LocalDate;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

/**
 * Writes a merged private-bank day into the local bank and records the cloud baseline, unless the
 * local day changed since the snapshot. Returns whether the local questions changed.
 */
public final class SyncDayAction implements Function0 {
    public final LocalDate date;
    public final FamilySync sync;
    public final String owner;
    public final BankSnapshot snapshot;
    public final List merged;
    public final RevisionedQuestions cloud;

    public SyncDayAction(LocalDate date, FamilySync sync, String owner, BankSnapshot snapshot, List merged,
            RevisionedQuestions cloud) {
        this.date = date;
        this.sync = sync;
        this.owner = owner;
        this.snapshot = snapshot;
        this.merged = merged;
        this.cloud = cloud;
    }

    @Override
    public final Object invoke() {
        LorreVel store = sync.store;
        synchronized (store) {
            long revision = snapshot.bank.revision;
            if (!store.isBankRevisionCurrent(owner, date, revision)) {
                return Boolean.FALSE;
            }
            boolean changed = !new RevisionedQuestions(revision, merged).toMap().equals(snapshot.bank.toMap());
            store.updateState(state -> {
                try {
                    JSONObject json = (JSONObject) state;
                    if (changed) {
                        JSONArray questions = new JSONArray();
                        for (Object row : merged) {
                            questions.put(((PrivateBankRow) row).question.toJson());
                        }
                        if (date.equals(store.getActiveBankDay())) {
                            json.put("questions", questions).put("revision", revision + 1);
                        } else {
                            LorreVel.putDatedBank(json, date, questions, revision + 1);
                        }
                    }
                    LorreVel.recordPrivateBankBaseline(date, store, cloud, json);
                    return kotlin.Unit.INSTANCE;
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            return Boolean.valueOf(changed);
        }
    }
}
