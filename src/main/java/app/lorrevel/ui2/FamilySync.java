/*
 * Keeps a parent's private question banks, one per day, in step with the cloud copy reached
 * through ParentAccountManager. syncDays gathers candidate days from the cloud's date list and the
 * local state, then hands up to six days that need work per pass to syncDay. syncDay downloads the
 * cloud bank, merges it row by row against the last synced marks, moves images in both directions
 * and sends the result through applyPatch. Reads and writes of the store's state happen while
 * holding the store's monitor, and a patch is recorded as pending before it is sent. The cursor
 * and the uploaded-image set persist between passes on one instance.
 */
package app.lorrevel.ui2;

import android.util.Base64;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FamilySync {
   /**
    * Rotating start position in the day list used by syncDays; it survives between calls, so a
    * pass cut short after six days resumes at the next day rather than starting over.
    */
   public int cursor;
   public final ParentAccountManager family;
   public final LorreVel store;
   /**
    * Pairs of owner and image id this instance has already seen confirmed by the cloud, used to
    * skip repeat uploads; the set is emptied once it reaches 1000 entries, and a pass's entries
    * are dropped again if its patch fails.
    */
   public final LinkedHashSet uploadedImageKeys;
   /**
    * Returns a Boolean; while it is true, the bank for the current date is neither chosen for
    * syncing nor written, though other days still are.
    */
   public final kotlin.jvm.functions.Function0 readOnlyCheck;

   public FamilySync(ParentAccountManager family, LorreVel store, kotlin.jvm.functions.Function0 readOnlyCheck) {
      Intrinsics.checkNotNullParameter(family, "family");
      Intrinsics.checkNotNullParameter(store, "store");
      this.family = family;
      this.store = store;
      this.readOnlyCheck = readOnlyCheck;
      this.uploadedImageKeys = new LinkedHashSet();
   }

   /** Sends the changed and removed rows in chunks and returns the bank the cloud holds afterwards. */
   public final RevisionedQuestions applyPatch(String owner, LocalDate date, RevisionedQuestions base, ArrayList upserts, ArrayList removed) throws JSONException {
      // Each patch carries the last known revision as "expected", and the revision returned
      // replaces it, so the patches must go out in order. byId starts as the base bank and is
      // updated after every patch to mirror what the cloud reports.
      long revision = base.revision;
      LinkedHashMap byId = new LinkedHashMap();
      for (Object row : base.questions) {
         byId.put(((PrivateBankRow) row).question.id, row);
      }

      // upserts are split into chunks of at most 12 rows and 500000 bytes
      ArrayList chunks = new ArrayList();
      int chunkBytes = 0;
      int upsertCount = upserts.size();
      for (int i = 0; i < upsertCount; i++) {
         PrivateBankRow row = (PrivateBankRow) upserts.get(i);
         JSONObject json = row.question.toJson().put("index", row.index);
         String text = json.toString();
         Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
         byte[] bytes = text.getBytes(Charsets.UTF_8);
         Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
         // Each row counts as its UTF-8 length plus one byte, so a 99-byte row uses 100 of the
         // 500000; a row that would push a chunk past the limit starts a new chunk instead.
         int size = bytes.length + 1;
         if (chunks.isEmpty() || ((List) d1.k_2.p0(chunks)).size() == 12 || chunkBytes + size > 500000) {
            chunks.add(new ArrayList());
            chunkBytes = 0;
         }

         ((List) d1.k_2.p0(chunks)).add(json);
         chunkBytes += size;
      }

      ArrayList removedChunks = d1.k_2.d0(removed, 12);
      // Upserts and removals travel together: with 3 upsert chunks and 2 removal chunks, 3 patches
      // are sent.
      int patchCount = Math.max(chunks.size(), removedChunks.size());

      for (int i = 0; i < patchCount; i++) {
         List chunk = (List) d1.k_2.l0(chunks, i);
         // Whichever side has no chunk at this index is filled with d1.s_2.a.
         List removedChunk = d1.s_2.a;
         if (chunk == null) {
            chunk = removedChunk;
         }

         List nextRemoved = (List) d1.k_2.l0(removedChunks, i);
         if (nextRemoved != null) {
            removedChunk = nextRemoved;
         }

         JSONObject patch = new JSONObject().put("day", date.toString()).put("expected", revision).put("compact", true)
               .put("upserts", new JSONArray(chunk)).put("removed", new JSONArray(removedChunk));
         Intrinsics.checkNotNullExpressionValue(patch, "put(...)");
         // This goes through request, so a non-owner gets IllegalStateException; JSON errors in
         // the response propagate to the caller.
         JSONObject response = this.request(owner, "pbPatch", patch);
         revision = response.getLong("revision");
         if (response.has("questions")) {
            // the cloud sent the whole bank back
            byId.clear();
            response.getLong("revision");
            JSONArray array = response.getJSONArray("questions");
            Intrinsics.checkNotNullExpressionValue(array, "getJSONArray(...)");
            ArrayList objects = JsonArrays.toObjectList(array);
            ArrayList rows = new ArrayList(d1.l_2.Z(objects));
            for (Object object : objects) {
               rows.add(JsonArrays.parseRow((JSONObject) object));
            }

            for (Object row : rows) {
               byId.put(((PrivateBankRow) row).question.id, row);
            }
         } else {
            // Without a full bank in the response, the same removals and upserts are replayed on
            // byId; removals run first, so an id in both lists ends up upserted.
            Iterator removedIds = removedChunk.iterator();
            while (removedIds.hasNext()) {
               byId.remove((String) removedIds.next());
            }

            ArrayList rows = new ArrayList(d1.l_2.Z(chunk));
            Iterator chunkIterator = chunk.iterator();
            while (chunkIterator.hasNext()) {
               rows.add(JsonArrays.parseRow((JSONObject) chunkIterator.next()));
            }

            for (Object row : rows) {
               byId.put(((PrivateBankRow) row).question.id, row);
            }
         }
      }

      // The returned bank pairs the last revision the cloud reported with the rows gathered in
      // byId, in its insertion order.
      Collection values = byId.values();
      Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
      return new RevisionedQuestions(revision, d1.k_2.B0(values));
   }

   /**
    * Every cloud call in this class passes through here; owners the store does not count as
    * private-bank owners are refused with IllegalStateException instead of being posted.
    */
   public final JSONObject request(String owner, String action, JSONObject body) {
      if (this.store.isPrivateBankOwner(owner)) {
         return this.family.postOwnerRequest(owner, action, body);
      }
      throw new IllegalStateException("Check failed.");
   }

   /**
    * Returns at once for non-owners. Per-day errors are absorbed below, while failures of the
    * pbDates call and checked exceptions leave through sneakyThrow.
    */
   public final void syncDays(String owner) {
      try {
         Intrinsics.checkNotNullParameter(owner, "owner");
         if (!this.store.isPrivateBankOwner(owner)) {
            return;
         }

         LocalDate today = this.store.getCurrentDate();
         JSONObject body = new JSONObject().put("today", today.toString());
         Intrinsics.checkNotNullExpressionValue(body, "put(...)");
         // The keys of the returned object are day strings, and the values are read further down
         // as the cloud revision of each day.
         JSONObject cloudDates = this.request(owner, "pbDates", body).getJSONObject("dates");
         LorreVel gate = this.store;
         Set localDays;
         // The store's state is read while holding its monitor, and ownership is checked again
         // inside the lock because it may have changed since the test above.
         synchronized (gate) {
            if (!gate.isPrivateBankOwner(owner)) {
               localDays = d1.u.a;
            } else {
               LocalDate current = gate.getCurrentDate();
               Intrinsics.checkNotNull(current);
               // ensureBankFor runs first, so the current date has a bank entry before datedBanks
               // is read.
               gate.ensureBankFor(current);
               JSONObject datedBanks = gate.state.optJSONObject("datedBanks");
               kotlin.sequences.Sequence datedKeys;
               Iterator<String> keys;
               if (datedBanks != null && (keys = datedBanks.keys()) != null) {
                  datedKeys = x1.k_2.m0(keys);
               } else {
                  datedKeys = null;
               }
               kotlin.sequences.Sequence bankKeys = datedKeys == null ? kotlin.sequences.SequencesKt.emptySequence() : datedKeys;
               Iterator<String> syncedKeys = gate.state.getJSONObject("privateBankSync").getJSONObject("days").keys();
               Intrinsics.checkNotNullExpressionValue(syncedKeys, "keys(...)");
               // Local days come from the keys of both datedBanks and privateBankSync.days, so a
               // day that has only a sync record is still visited.
               kotlin.sequences.Sequence knownDays = x1.k_2.o0(x1.k_2.p0(bankKeys, x1.k_2.m0(syncedKeys)), new MappingFunction(11));
               d1.a_2 dayFilter = new d1.a_2(12, current);
               localDays = d1.b0_2.c0(x1.k_2.t0(kotlin.sequences.SequencesKt.filter(knownDays, dayFilter)), current);
            }
         }

         kotlin.sequences.Sequence cloudDays = x1.k_2.o0(d1.c_2.f("keys(...)", cloudDates), new MappingFunction(0));
         // Local and cloud days are combined without duplicates, with local days first.
         LinkedHashSet allDays = new LinkedHashSet(d1.y.b0(localDays.size() * 2));
         allDays.addAll(localDays);
         java.util.Iterator cloudIterator = cloudDays.iterator();
         while (cloudIterator.hasNext()) {
            allDays.add(cloudIterator.next());
         }

         ArrayList candidates = new ArrayList();
         Iterator dayIterator = allDays.iterator();
         while (dayIterator.hasNext()) {
            Object next = dayIterator.next();
            LocalDate day = (LocalDate) next;
            // Days before today are dropped. Today is kept only while readOnlyCheck returns false.
            if (day.compareTo(today) >= 0 && (!day.equals(today) || !(Boolean) this.readOnlyCheck.invoke())) {
               candidates.add(next);
            }
         }

         List days = d1.k_2.u0(candidates);
         if (days.isEmpty()) {
            return;
         }

         // start where the previous pass stopped; at most 6 days are synced per pass
         int start = this.cursor % days.size();
         ArrayList ordered = d1.k_2.s0(d1.k_2.g0(days, start), d1.k_2.x0(days, start));
         int count = ordered.size();
         int synced = 0;

         for (int i = 0; i < count; i++) {
            LocalDate day = (LocalDate) ordered.get(i);
            // The cursor moves one step for each day looked at, whether or not that day is synced.
            // For example, with 5 days and cursor 7 it becomes 3 after the first day, then 4, 0, 1
            // and 2.
            this.cursor = (this.cursor % days.size() + 1) % days.size();
            // optLong gives 0 for a day the cloud did not list, and syncDay then skips fetching
            // that day.
            long cloudRevision = cloudDates.optLong(day.toString());
            LorreVel dayGate = this.store;
            BankSnapshot snapshot;
            // The labelled block leaves with a snapshot only when the owner still holds the bank,
            // the day is in range, and the sync record is missing, disagrees with either revision,
            // or still has a pending patch. Every other path falls through to a null snapshot.
            found: {
               synchronized (dayGate) {
                  if (dayGate.isPrivateBankOwner(owner) && dayGate.isDayWithinRange(day)) {
                     JSONObject dayBank = dayGate.getBankForDay(day);
                     JSONObject syncState = dayGate.state.getJSONObject("privateBankSync").getJSONObject("days")
                           .optJSONObject(day.toString());
                     long localRevision = dayBank.optLong("revision");
                     if (syncState == null || syncState.optLong("revision") != cloudRevision
                           || syncState.optLong("localRevision", -1L) != localRevision
                           || syncState.has("pending")) {
                        // The snapshot is built from the bank, the last synced marks and any
                        // pending patch while the lock is held. syncDay then works from it with
                        // the lock released during network calls.
                        RevisionedQuestions bank = new RevisionedQuestions(localRevision, JsonArrays.parseRows(JsonArrays.arrayOrEmpty("questions", dayBank)));
                        snapshot = new BankSnapshot(bank,
                              new PrivateBankBaseline(syncState != null ? syncState.optLong("revision") : 0L,
                                    BankMarks.fromJson("local", syncState), BankMarks.fromJson("cloud", syncState),
                                    syncState != null ? syncState.optLong("localRevision", -1L) : -1L),
                              JsonArrays.parsePending(syncState != null ? syncState.optJSONObject("pending") : null));
                        break found;
                     }
                  }
               }
               snapshot = null;
            }

            // A second test on the snapshot: sync runs only when a patch is pending, the cloud
            // revision differs from the baseline, or the local rows no longer match the local
            // marks. A record that differs only in localRevision is skipped here.
            if (snapshot != null && (snapshot.pending != null || cloudRevision != snapshot.baseline.revision || !snapshot.bank.toMap().equals(snapshot.baseline.local))) {
               try {
                  this.syncDay(owner, day, snapshot, cloudRevision);
               } catch (CancellationException e) {
                  throw e;
               } catch (Exception e) {
                  // a failing day does not stop the others
               }

               // Only days that reached syncDay count toward the limit of six, whether they
               // succeeded or failed.
               if (++synced == 6) {
                  return;
               }
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Handles one day's merge and, when allowed, its image transfers and patch. Any exception goes
    * back to syncDays, which swallows it unless it is a CancellationException.
    */
   public final void syncDay(String owner, LocalDate date, BankSnapshot snapshot, long cloudRevision) throws IOException, URISyntaxException, JSONException {
      try {
         RevisionedQuestions cloud;
         // A cloud revision of 0 skips the pbDay request, and the cloud side is taken at revision
         // 0 with d1.s_2.a as its rows.
         if (cloudRevision == 0L) {
            cloud = new RevisionedQuestions(0L, d1.s_2.a);
         } else {
            JSONObject body = new JSONObject().put("day", date.toString());
            Intrinsics.checkNotNullExpressionValue(body, "put(...)");
            JSONObject response = this.request(owner, "pbDay", body);
            Intrinsics.checkNotNullParameter(response, "value");
            long revision = response.getLong("revision");
            JSONArray array = response.getJSONArray("questions");
            Intrinsics.checkNotNullExpressionValue(array, "getJSONArray(...)");
            ArrayList objects = JsonArrays.toObjectList(array);
            ArrayList rows = new ArrayList(d1.l_2.Z(objects));
            for (Object object : objects) {
               rows.add(JsonArrays.parseRow((JSONObject) object));
            }

            cloud = new RevisionedQuestions(revision, rows);
         }

         Iterable localRows = snapshot.bank.questions;
         int localCapacity = d1.y.b0(d1.l_2.Z(localRows));
         // Maps are keyed by question id; with a duplicate id, the last row with that id wins.
         LinkedHashMap localById = new LinkedHashMap(localCapacity < 16 ? 16 : localCapacity);
         for (Object row : localRows) {
            localById.put(((PrivateBankRow) row).question.id, row);
         }

         Iterable cloudRows = cloud.questions;
         int cloudCapacity = d1.y.b0(d1.l_2.Z(cloudRows));
         LinkedHashMap cloudById = new LinkedHashMap(cloudCapacity < 16 ? 16 : cloudCapacity);
         for (Object row : cloudRows) {
            cloudById.put(((PrivateBankRow) row).question.id, row);
         }

         // resolve combines the snapshot's baseline with the freshly fetched cloud bank. Its local
         // and cloud maps give the mark each id had at the last sync.
         PrivateBankBaseline baseline = snapshot.resolve(cloud);
         LinkedHashMap merged = new LinkedHashMap();
         LinkedHashMap conflicts = new LinkedHashMap();

         // three-way merge of each row against the last synced marks
         for (String id : (LinkedHashSet<String>) d1.b0_2.b0(cloudById.keySet(), localById.keySet())) {
            PrivateBankRow row = (PrivateBankRow) localById.get(id);
            PrivateBankRow cloudRow = (PrivateBankRow) cloudById.get(id);
            BankMark localMark = (BankMark) baseline.local.get(id);
            BankMark cloudMark = (BankMark) baseline.cloud.get(id);
            // When the row is missing locally, the cloud row is taken if there is no local mark
            // for it or the cloud text no longer matches the cloud mark's hash. Otherwise the row
            // was deleted here after the last sync and stays deleted.
            if (row == null) {
               if (cloudRow != null && (localMark == null || !Intrinsics.areEqual(cloudRow.getText(), cloudMark != null ? cloudMark.hash : null))) {
                  row = cloudRow;
               } else {
                  row = null;
               }
            } else {
               int index = row.index;
               if (cloudRow != null) {
                  int cloudIndex = cloudRow.index;
                  boolean localUnchanged = Intrinsics.areEqual(row.getText(), localMark != null ? localMark.hash : null);
                  boolean cloudUnchanged = Intrinsics.areEqual(cloudRow.getText(), cloudMark != null ? cloudMark.hash : null);
                  if (!localUnchanged && !cloudUnchanged && !Intrinsics.areEqual(row.getText(), cloudRow.getText())) {
                     // both sides changed the row: the local version is kept as a separate conflict copy
                     String localText = row.getText();
                     String cloudText = cloudRow.getText();
                     // The conflict id is a name-based UUID of the day, the id and both texts, so
                     // the same conflict met on a later pass gets the same id.
                     byte[] bytes = (date + ":" + id + ":" + localText + ":" + cloudText).getBytes(Charsets.UTF_8);
                     Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                     String conflictId = "conflict-" + UUID.nameUUIDFromBytes(bytes);
                     conflicts.put(conflictId, PrivateBankRow.copy$default(row, QuizQuestion.copyWith(row.question, conflictId, null, 1022), 0, 2));
                  }

                  // For content, the cloud row wins unless only the local side changed. For
                  // position, the local index is kept only if it moved since the marks and the
                  // cloud index did not: a local move from 3 to 5 with the cloud still at 3 gives
                  // 5.
                  if (localUnchanged || !cloudUnchanged) {
                     row = cloudRow;
                  }

                  boolean localMoved = localMark != null && index != localMark.index;
                  boolean cloudMoved = cloudMark != null && cloudIndex != cloudMark.index;
                  if (!localMoved || cloudMoved) {
                     index = cloudIndex;
                  }

                  row = PrivateBankRow.copy$default(row, null, index, 1);
               } else if (cloudMark != null && Intrinsics.areEqual(row.getText(), localMark != null ? localMark.hash : null)) {
                  row = null;
               }
            }

            if (row != null) {
               merged.put(id, row);
            }
         }

         // Conflict copies are added after the merge and never replace a row already in merged.
         for (Map.Entry entry : (Set<Map.Entry>) conflicts.entrySet()) {
            merged.putIfAbsent((String) entry.getKey(), (PrivateBankRow) entry.getValue());
         }

         Collection values = merged.values();
         Intrinsics.checkNotNullExpressionValue(values, "<get-values>(...)");
         Function1[] selectors = {IndexPropertyRef.INDEX, IdProperty.ID};
         // Rows are ordered by index, then by id for equal indexes. This order feeds keptIds, the
         // upserts and the SyncDayAction call below.
         List sorted = d1.k_2.v0(values, kotlin.comparisons.ComparisonsKt.compareBy(selectors));
         LinkedHashSet keptIds = new LinkedHashSet();
         Iterator sortedIterator = sorted.iterator();
         while (sortedIterator.hasNext()) {
            keptIds.add(((PrivateBankRow) sortedIterator.next()).question.id);
         }

         LinkedHashMap cloudSummaries = cloud.toMap();
         ArrayList upserts = new ArrayList();
         Iterator upsertIterator = sorted.iterator();
         while (upsertIterator.hasNext()) {
            Object next = upsertIterator.next();
            PrivateBankRow row = (PrivateBankRow) next;
            // Only rows whose summary differs from the cloud's are sent, so an unchanged row adds
            // nothing to the patch.
            if (!row.toSummary().equals(cloudSummaries.get(row.question.id))) {
               upserts.add(next);
            }
         }

         Iterable cloudQuestions = cloud.questions;
         ArrayList cloudIds = new ArrayList(d1.l_2.Z(cloudQuestions));
         for (PrivateBankRow row : (Iterable<PrivateBankRow>) cloudQuestions) {
            cloudIds.add(row.question.id);
         }

         // Cloud ids absent from the merged result are sent as removals.
         ArrayList removed = new ArrayList();
         for (Object cloudId : cloudIds) {
            if (!keptIds.contains((String) cloudId)) {
               removed.add(cloudId);
            }
         }

         LinkedHashMap localSummaries = snapshot.bank.toMap();
         LinkedHashSet cloudImages = new LinkedHashSet();
         for (PrivateBankRow row : (Iterable<PrivateBankRow>) cloud.questions) {
            d1.p_2.b0(row.question.getAnswerKeys(), cloudImages);
         }

         // Rows whose merged summary differs from the local one are the rows about to change on
         // this device, so only their answer images have to be present locally.
         ArrayList changedLocally = new ArrayList();
         Iterator changedIterator = sorted.iterator();
         while (changedIterator.hasNext()) {
            Object next = changedIterator.next();
            PrivateBankRow row = (PrivateBankRow) next;
            if (!row.toSummary().equals(localSummaries.get(row.question.id))) {
               changedLocally.add(next);
            }
         }

         LinkedHashSet neededImages = new LinkedHashSet();
         for (Object row : changedLocally) {
            d1.p_2.b0(((PrivateBankRow) row).question.getAnswerKeys(), neededImages);
         }

         // download images the merged rows need but the device lacks, at most 24 per pass
         ImageCache images = this.store.questionImages;
         ArrayList missing = new ArrayList();
         Iterator neededIterator = neededImages.iterator();
         while (neededIterator.hasNext()) {
            Object next = neededIterator.next();
            if (!images.hasImage((String) next)) {
               missing.add(next);
            }
         }

         for (String imageId : (List<String>) d1.k_2.x0(missing, 24)) {
            JSONObject imageRequest = new JSONObject().put("id", imageId).put("direct", true);
            Intrinsics.checkNotNullExpressionValue(imageRequest, "put(...)");
            JSONObject response = this.request(owner, "getImage", imageRequest);
            byte[] bytes;
            if (response.has("url")) {
               // Both download routes cap an image at 2097152 bytes. 2796204 is the Base64 length
               // of exactly that many bytes (4 × 699051 characters), so longer data is rejected
               // before decoding.
               bytes = ImageTicketUtils.downloadImageBytes(response, 2097152);
            } else {
               String data = response.getString("data");
               if (data.length() > 2796204) {
                  throw new IllegalArgumentException("Failed requirement.");
               }

               bytes = Base64.decode(data, 0);
            }

            ImageCache cache = this.store.questionImages;
            Intrinsics.checkNotNull(bytes);
            // stageImage returns the id the bytes are filed under; a mismatch with the requested
            // id aborts the day.
            if (!cache.stageImage(bytes).equals(imageId)) {
               throw new IllegalStateException("Check failed.");
            }
         }

         // Writing goes ahead only if every missing image was fetched in this pass, the local bank
         // is still at the snapshot's revision, and the day is not today while read-only.
         // Otherwise the day is left for a later pass.
         if (missing.size() <= 24 && (this.store.isBankRevisionCurrent(owner, date, snapshot.bank.revision) && (!date.equals(this.store.getCurrentDate()) || !(Boolean) this.readOnlyCheck.invoke()))) {
            LinkedHashSet upsertImages = new LinkedHashSet();
            for (Object row : upserts) {
               d1.p_2.b0(((PrivateBankRow) row).question.getAnswerKeys(), upsertImages);
            }

            // upload images the cloud does not have yet, at most 24 per pass
            Iterable newImages = d1.b0_2.a0(upsertImages, cloudImages);
            ArrayList toUpload = new ArrayList();
            for (Object next : newImages) {
               String imageId = (String) next;
               if (!this.uploadedImageKeys.contains(new Pair(owner, imageId))) {
                  toUpload.add(next);
               }
            }

            for (String imageId : (List<String>) d1.k_2.x0(toUpload, 24)) {
               Pair key = new Pair(owner, imageId);
               Set uploaded = this.uploadedImageKeys;
               if (!uploaded.contains(key)) {
                  byte[] bytes = n1.j_2.m0(this.store.questionImages.fileFor(imageId));
                  // The same 2097152-byte cap applies as for downloads, and the file is read whole
                  // into memory.
                  if (bytes.length > 2097152) {
                     throw new IllegalArgumentException("Failed requirement.");
                  }

                  JSONObject response;
                  try {
                     JSONObject begin = new JSONObject().put("id", imageId).put("size", bytes.length);
                     Intrinsics.checkNotNullExpressionValue(begin, "put(...)");
                     response = this.request(owner, "beginImage", begin);
                  } catch (IllegalStateException e) {
                     // servers that do not know beginImage take the image inline
                     if (!d1.k_2.e0(d1.j_2.j0(new String[]{"未知题单操作", "未知同步操作"}), e.getMessage())) {
                        throw e;
                     }
                     response = new JSONObject().put("direct", false);
                  }

                  // A present flag means the cloud already holds the image, so no bytes are sent
                  // and the response is checked as is.
                  if (!response.optBoolean("present")) {
                     if (response.has("url")) {
                        if (!Intrinsics.areEqual(response.getString("image"), imageId)) {
                           throw new IllegalStateException("Check failed.");
                        }

                        kotlin.text.Regex pattern = ImageTicketUtils.COS_URL_PATTERN;
                        int length = bytes.length;
                        // The length must lie in 1..2097152 before the PUT, so an empty file is
                        // refused here.
                        if (1 > length || length >= 2097153) {
                           throw new IllegalArgumentException("Failed requirement.");
                        }

                        String mime = response.getString("mime");
                        if (!Intrinsics.areEqual(mime, "image/png") && !Intrinsics.areEqual(mime, "image/jpeg")) {
                           throw new IllegalArgumentException("Failed requirement.");
                        }

                        String url = response.getString("url");
                        Intrinsics.checkNotNullExpressionValue(url, "getString(...)");
                        // The bytes go straight to the returned URL with the checked MIME type.
                        // finishImage, given the upload value from beginImage, then returns the
                        // response that is verified below.
                        ImageTicketUtils.withConnection(url, "PUT", new app.quiz.tasks.QuizTaskLambda(4, mime, bytes));
                        JSONObject finish = new JSONObject().put("upload", response.getString("upload"));
                        Intrinsics.checkNotNullExpressionValue(finish, "put(...)");
                        response = this.request(owner, "finishImage", finish);
                     } else {
                        // Flag 2 is Base64.NO_WRAP, so the data is sent as one unbroken line.
                        JSONObject put = new JSONObject().put("data", Base64.encodeToString(bytes, 2));
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        response = this.request(owner, "putImage", put);
                     }
                  }

                  // Every route must end with the cloud naming this image id before the image is
                  // marked uploaded.
                  if (!Intrinsics.areEqual(response.getString("image"), imageId)) {
                     throw new IllegalStateException("Check failed.");
                  }

                  // Emptying the set bounds its size; later passes then ask beginImage again,
                  // which can answer present.
                  if (uploaded.size() >= 1000) {
                     uploaded.clear();
                  }

                  uploaded.add(key);
               }
            }

            // The patch is sent only once all new images fit in one pass; with more than 24, later
            // passes upload the rest first.
            if (toUpload.size() <= 24) {
               if (!upserts.isEmpty() || !removed.isEmpty()) {
                  int upsertCapacity = d1.y.b0(d1.l_2.Z(upserts));
                  Map pendingUpserts = new LinkedHashMap(upsertCapacity < 16 ? 16 : upsertCapacity);
                  for (Object next : upserts) {
                     PrivateBankRow row = (PrivateBankRow) next;
                     String id = row.question.id;
                     // Each pending entry pairs the row's local summary from before the sync with
                     // the summary about to be written. Removals use null as the new value.
                     pendingUpserts.put(id, new PrivateBankPendingRow((BankMark) localSummaries.get(id), row.toSummary()));
                  }

                  int removedCapacity = d1.y.b0(d1.l_2.Z(removed));
                  Map pendingRemovals = new LinkedHashMap(removedCapacity < 16 ? 16 : removedCapacity);
                  for (Object next : removed) {
                     String id = (String) next;
                     pendingRemovals.put(next, new PrivateBankPendingRow((BankMark) localSummaries.get(id), null));
                  }

                  LinkedHashMap pending = new LinkedHashMap(pendingUpserts);
                  pending.putAll(pendingRemovals);
                  RevisionedQuestions base = cloud;
                  // The pending patch is tied to the cloud revision it was built against.
                  PendingBank pendingBank = new PendingBank(base.revision, pending);
                  // Read-only state is checked again here because the image transfers above can
                  // take time.
                  if (date.equals(this.store.getCurrentDate()) && (Boolean) this.readOnlyCheck.invoke()) {
                     return;
                  }

                  LorreVel gate = this.store;
                  long revision = snapshot.bank.revision;
                  PrivateBankBaseline resolved = snapshot.resolve(base);
                  // record the pending patch before sending it
                  synchronized (gate) {
                     // If the local bank changed during the network work, the merge is stale and
                     // nothing is recorded or sent.
                     if (!gate.isBankRevisionCurrent(owner, date, revision)) {
                        return;
                     }

                     // updateState is given the resolved baseline and pendingBank. A pending entry
                     // in the day's sync record is one of the conditions that brings the day back
                     // in syncDays.
                     gate.updateState(new MultiModeCallback(date, resolved, pendingBank, 9));
                  }

                  try {
                     cloud = this.applyPatch(owner, date, base, upserts, removed);
                  } catch (Exception e) {
                     // On failure, this pass's new images are forgotten, so the next pass checks
                     // them with the cloud again; the error then goes up to syncDays.
                     for (String imageId : (Iterable<String>) newImages) {
                        this.uploadedImageKeys.remove(new Pair(owner, imageId));
                     }
                     throw e;
                  }
               }

               // cloud now holds the patched result, or the fetched bank when nothing needed
               // sending. The change listener fires only when withOwnerCheck returns true.
               if ((Boolean) this.family.withOwnerCheck(owner, new SyncDayAction(date, this, owner, snapshot, sorted, cloud))) {
                  kotlin.jvm.functions.Function0 clientFactory = ServiceRegistry.getChangeListener();
                  if (clientFactory != null) {
                     clientFactory.invoke();
                  }
               }
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The unchecked cast lets a checked exception leave a method that does not declare it.
      // Callers write throw sneakyThrow(...) so the compiler sees the method end there.
      throw (T) thrown;
   }
}
