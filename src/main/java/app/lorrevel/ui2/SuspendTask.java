/*
 * Runs one of nine coroutine bodies, picked by caseIndex, covering account flows, captcha images,
 * tutor and picker images, feedback replies, a usage upload and a stats snapshot. A constructor
 * stores the inputs in firstArg, secondArg and thirdArg; create copies them into a new task for
 * the same case, and invoke runs that copy's invokeSuspend, so the task a caller builds acts as a
 * template. Most bodies turn failures into null or a wrapped value; cases 0, 1 and 6 can throw
 * instead, and anything escaping is rethrown unchecked.
 */
package app.lorrevel.ui2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Size;

import androidx.core.content.FileProvider;

import app.velbetra.android.lorrevel.ParentStatsActivity;
import app.lorrevel.ui2.NetworkMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

// Bodies of several suspend lambdas; caseIndex selects which one runs.
public final class SuspendTask extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
   /**
    * Selects the body in create and invokeSuspend; values 0 to 7 have their own branch and every
    * other value runs the stats branch.
    */
   public final int caseIndex;
   /**
    * Not final because cases 2, 3, 4, 5 and the stats case fill it after construction with the
    * value passed to create.
    */
   public Object firstArg;
   public final Object secondArg;
   public final Object thirdArg;

   /**
    * Used for the cases whose inputs are a target and an argument; firstArg stays null until
    * create assigns it.
    */
   public SuspendTask(Object target, Object argument, kotlin.coroutines.Continuation completion, int caseIndex) {
      super(2, completion);
      this.caseIndex = caseIndex;
      this.secondArg = target;
      this.thirdArg = argument;
   }

   public SuspendTask(Object first, Object second, Object third, kotlin.coroutines.Continuation completion, int caseIndex) {
      super(2, completion);
      this.caseIndex = caseIndex;
      this.firstArg = first;
      this.secondArg = second;
      this.thirdArg = third;
   }

   /**
    * Fixed to case 7; ownerId goes into thirdArg and generation into secondArg, and create passes
    * them back in that same order so they are not swapped.
    */
   public SuspendTask(UsageTracker tracker, String ownerId, String generation, kotlin.coroutines.Continuation completion) {
      super(2, completion);
      this.caseIndex = 7;
      this.firstArg = tracker;
      this.thirdArg = ownerId;
      this.secondArg = generation;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // Every case builds a fresh task through j and runs its body once with kotlin.Unit.INSTANCE. Case 7
      // discards the body's result and always returns kotlin.Unit.INSTANCE.
      switch (this.caseIndex) {
         case 0:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 1:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 2:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 3:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 4:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 5:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 6:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
         case 7:
            ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
            return kotlin.Unit.INSTANCE;
         default:
            return ((SuspendTask)this.create((kotlinx.coroutines.CoroutineScope)scope, (kotlin.coroutines.Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
      }
   }

   @Override
   public final kotlin.coroutines.Continuation create(Object value, kotlin.coroutines.Continuation completion) {
      // Cases 0, 1 and 6 copy all three stored inputs; cases 2 to 5 and the stats case copy
      // secondArg and thirdArg and put value into the new task's firstArg.
      switch (this.caseIndex) {
         case 0:
            return new SuspendTask((ParentAccountManager)this.firstArg, (AccountFlow)this.secondArg, (String)this.thirdArg, completion, 0);
         case 1:
            return new SuspendTask((ParentAccountManager)this.firstArg, (ManagementAction)this.secondArg, (AuthMode)this.thirdArg, completion, 1);
         case 2:
            SuspendTask tutorTask = new SuspendTask((AiTutorPanel)this.secondArg, (String)this.thirdArg, completion, 2);
            tutorTask.firstArg = value;
            return tutorTask;
         case 3:
            SuspendTask settingsTask = new SuspendTask((AiSettingsCallback)this.secondArg, (AiProviderConfig)this.thirdArg, completion, 3);
            settingsTask.firstArg = value;
            return settingsTask;
         case 4:
            SuspendTask saveTask = new SuspendTask((ImagePickerDialog)this.secondArg, (byte[])this.thirdArg, completion, 4);
            saveTask.firstArg = value;
            return saveTask;
         case 5:
            SuspendTask thumbnailTask = new SuspendTask((ImagePickerDialog)this.secondArg, (Uri)this.thirdArg, completion, 5);
            thumbnailTask.firstArg = value;
            return thumbnailTask;
         case 6:
            return new SuspendTask((AccountReplyStore)this.firstArg, (FeedbackReplyView)this.secondArg, (FeedbackRepliesController)this.thirdArg, completion, 6);
         case 7:
            return new SuspendTask((UsageTracker)this.firstArg, (String)this.thirdArg, (String)this.secondArg, completion);
         default:
            // The default branch always creates a task with caseIndex 8, so a template with any
            // unlisted index produces a stats task.
            SuspendTask statsTask = new SuspendTask((ParentStatsActivity)this.secondArg, (ArrayList)this.thirdArg, completion, 8);
            statsTask.firstArg = value;
            return statsTask;
      }
   }

   @Override
   public final Object invokeSuspend(Object result) {
      try {
         switch (this.caseIndex) {
            case 0: {
               a.a_2.V(result);
               // A null identity from claimFlow is turned into an IllegalStateException rather
               // than returned.
               AccountIdentity identity = ((ParentAccountManager)this.firstArg).claimFlow((AccountFlow)this.secondArg, (String)this.thirdArg);
               if (identity != null) {
                  return identity;
               }

               throw new IllegalStateException("账号操作尚未完成，请重试");
            }
            case 1: {
               // Requests a captcha for the flow and only accepts a small PNG data URL.
               a.a_2.V(result);
               ParentAccountManager manager = (ParentAccountManager)this.firstArg;
               AccountFlow flow = manager.startFlow((ManagementAction)this.secondArg, true);
               AuthMode mode = (AuthMode)this.thirdArg;
               Intrinsics.checkNotNullParameter(mode, "mode");
               boolean invalidFlow;
               // The flow is accepted only when nativeFlag is set and the mode is not LOGIN; every
               // other combination fails with Check failed. before any request is sent.
               if (flow.nativeFlag && mode != AuthMode.LOGIN) {
                  invalidFlow = false;
               } else {
                  invalidFlow = true;
               }

               if (invalidFlow) {
                  throw new IllegalStateException("Check failed.");
               }

               JSONObject request = (new JSONObject()).put("flow", flow.id).put("mode", mode.value);
               Intrinsics.checkNotNullExpressionValue(request, "put(...)");
               // The request body carries the flow id and mode.value; captchaId and imageDataUrl
               // are read from the response, and getString throws if either is missing.
               JSONObject response = ParentAccountManager.postToApi(12, "captcha", null, request, manager);
               String captchaId = response.getString("captchaId");
               Intrinsics.checkNotNullExpressionValue(captchaId, "getString(...)");
               String imageDataUrl = response.getString("imageDataUrl");
               Intrinsics.checkNotNullExpressionValue(imageDataUrl, "getString(...)");
               boolean unusable;
               // The URL has to pass the y1.p_2.e0 check with the PNG data-URL string and be at
               // most 120000 characters long.
               if (y1.p_2.e0(imageDataUrl, "data:image/png;base64,") && imageDataUrl.length() <= 120000) {
                  unusable = false;
               } else {
                  unusable = true;
               }

               if (unusable) {
                  throw new IllegalStateException("图形验证码无法显示，请换一张。");
               }

               // 22 is the length of data:image/png;base64, so only the Base64 text is kept; flag
               // 2 is Base64.NO_WRAP.
               String encoded = imageDataUrl.substring(22);
               Intrinsics.checkNotNullExpressionValue(encoded, "substring(...)");
               byte[] imageBytes = Base64.decode(encoded, 2);
               BitmapFactory.Options bounds = new BitmapFactory.Options();
               // A bounds-only decode reads the size without building a bitmap, so an oversized
               // image is rejected before full decoding.
               bounds.inJustDecodeBounds = true;
               BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
               // Width must be 1 to 800 and height 1 to 400 pixels; an 800 by 400 image passes
               // while 801 by 400 is rejected.
               if (1 <= bounds.outWidth && bounds.outWidth < 801 && 1 <= bounds.outHeight && bounds.outHeight < 401) {
                  unusable = false;
               } else {
                  unusable = true;
               }

               if (unusable) {
                  throw new IllegalStateException("图形验证码无法显示，请换一张。");
               }

               // The full decode can still yield null for data the bounds check accepted, and that
               // raises the same error.
               Bitmap captchaImage = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
               if (captchaImage == null) {
                  throw new IllegalStateException("图形验证码无法显示，请换一张。");
               }

               // Returns the flow, captchaId and decoded image together as an AccountPicture.
               return new AccountPicture(flow, captchaId, captchaImage);
            }
            case 2: {
               a.a_2.V(result);
               AiTutorPanel panel = (AiTutorPanel)this.secondArg;
               String imageId = (String)this.thirdArg;
               Object bitmap;

               try {
                  // The path comes from the gate store's questionImages for this imageId, and
                  // decodeFile gets the options so only the sampled bitmap is built.
                  String path = LorreVel.helper.getGateStore(panel.host).questionImages.fileFor(imageId).getPath();
                  BitmapFactory.Options options = new BitmapFactory.Options();
                  // A sample size of 4 decodes the stored image at a quarter of its width and
                  // height; any thrown error ends as null.
                  options.inSampleSize = 4;
                  bitmap = BitmapFactory.decodeFile(path, options);
               } catch (Throwable e) {
                  bitmap = a.a_2.k(e);
               }

               return bitmap instanceof kotlin.Result.Failure ? null : bitmap;
            }
            case 3: {
               a.a_2.V(result);
               AiSettingsCallback callback = (AiSettingsCallback)this.secondArg;
               AiProviderConfig config = (AiProviderConfig)this.thirdArg;
               Object outcome;

               try {
                  // callback.b(config) runs once; the outcome is Unit on success or the a.a_2.k
                  // value of the error, and either is returned wrapped in c1.e_2 instead of being
                  // thrown.
                  callback.b(config);
                  outcome = kotlin.Unit.INSTANCE;
               } catch (Throwable e) {
                  outcome = a.a_2.k(e);
               }

               return new c1.e_2(outcome);
            }
            case 4: {
               // Writes the image into the cache and shares it through the FileProvider.
               a.a_2.V(result);
               Context context = ((ImagePickerDialog)this.secondArg).context;
               byte[] imageBytes = (byte[])this.thirdArg;
               Object uri;

               try {
                  File cacheDir = context.getCacheDir();
                  File imageDir = new File(cacheDir, "bank-images");
                  // The directory is created on first use; if it is missing and mkdirs fails the
                  // check throws, and the catch below turns that into a null result.
                  if (!imageDir.exists() && !imageDir.mkdirs()) {
                     throw new IllegalStateException("Check failed.");
                  }

                  // createTempFile gives each call a new question-*.jpg name, so earlier images in
                  // bank-images are not overwritten.
                  File imageFile = File.createTempFile("question-", ".jpg", imageDir);
                  Intrinsics.checkNotNull(imageFile);
                  Intrinsics.checkNotNull(imageBytes);
                  FileOutputStream stream = new FileOutputStream(imageFile);

                  try {
                     // The bytes are written as given; the .jpg suffix does not re-encode them.
                     stream.write(imageBytes);
                  } catch (Throwable e) {
                     try {
                        throw e;
                     } finally {
                        i0.k_2.p(stream, e);
                     }
                  }

                  stream.close();
                  // The authority is the package name plus .bankimages, which has to match a
                  // FileProvider declared for the app, or getUriForFile throws and the result
                  // becomes null.
                  uri = FileProvider.getUriForFile(context, context.getPackageName() + ".bankimages", imageFile);
               } catch (Throwable e) {
                  uri = a.a_2.k(e);
               }

               return uri instanceof kotlin.Result.Failure ? null : uri;
            }
            case 5: {
               a.a_2.V(result);
               ImagePickerDialog dialog = (ImagePickerDialog)this.secondArg;
               Context context = dialog.context;
               Uri imageUri = (Uri)this.thirdArg;

               try {
                  // From API 29 the thumbnail is built at 120 dp square through loadThumbnail; older
                  // versions decode it by hand below.
                  if (Build.VERSION.SDK_INT >= 29) {
                     ContentResolver contentResolver = context.getContentResolver();
                     int width = dialog.toPx(120);
                     int height = dialog.toPx(120);
                     // loadThumbnail is called with a null cancellation signal and its bitmap is
                     // returned as is; a failure lands in the catch below.
                     return contentResolver.loadThumbnail(imageUri, new Size(width, height), null);
                  } else {
                     // Reads the bounds first to pick a sample size, then decodes the thumbnail.
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inJustDecodeBounds = true;
                     InputStream stream = context.getContentResolver().openInputStream(imageUri);
                     if (stream != null) {
                        try {
                           BitmapFactory.decodeStream(stream, null, options);
                        } catch (Throwable e) {
                           try {
                              throw e;
                           } finally {
                              i0.k_2.p(stream, e);
                           }
                        }

                        stream.close();
                     }

                     // The sample is the larger side divided by 120 dp in pixels, at least 1.
                     // Example: a 4000 by 3000 image with 120 dp at 360 px gives 4000 / 360 = 11;
                     // bounds smaller than 120 dp give 0 and fall back to 1.
                     options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / dialog.toPx(120));
                     // Bounds-only mode is switched off so the second decode returns pixels; a
                     // second stream is opened because the first was consumed and closed.
                     options.inJustDecodeBounds = false;
                     InputStream sampledStream = context.getContentResolver().openInputStream(imageUri);
                     if (sampledStream != null) {
                        Bitmap bitmap;

                        try {
                           bitmap = BitmapFactory.decodeStream(sampledStream, null, options);
                        } catch (Throwable e) {
                           try {
                              throw e;
                           } finally {
                              i0.k_2.p(sampledStream, e);
                           }
                        }

                        sampledStream.close();
                        return bitmap;
                     } else {
                        // A null stream from the resolver gives a null thumbnail rather than an
                        // error.
                        return null;
                     }
                  }
               } catch (Throwable e) {
                  // A failure in either path returns the a.a_2.k value, which becomes null when it
                  // is a kotlin.Result.Failure.
                  Object failure = a.a_2.k(e);
                  if (failure instanceof kotlin.Result.Failure) {
                     failure = null;
                  }

                  return failure;
               }
            }
            case 6: {
               FeedbackRepliesController controller = (FeedbackRepliesController)this.thirdArg;
               a.a_2.V(result);
               AccountReplyStore replyStore = (AccountReplyStore)this.firstArg;
               FeedbackReplyView reply = (FeedbackReplyView)this.secondArg;
               String messageId = reply.messageId;
               AccountStore store = replyStore.store;
               JSONObject cached;
               // Uses the locally stored reply when present, otherwise asks the server.
               synchronized (store) {
                  // The account check and the file read both happen under the store's lock, and a
                  // store whose cachedAccount is another account throws
                  // ParentLoginRequiredException before any reply is read.
                  if (store.cachedAccount != replyStore) {
                     throw new ParentLoginRequiredException(0);
                  }

                  File replyFile = AccountStore.accountFile(store, messageId);
                  // readIndex receives the reply file wrapped in an AtomicFile together with
                  // 3145728; a null result counts as a cache miss.
                  cached = AccountStore.readIndex(new AtomicFile(replyFile), 3145728);
                  if (cached != null) {
                     try {
                        // A cache hit refreshes the file's modification time; a failure to do so
                        // is ignored.
                        replyFile.setLastModified(System.currentTimeMillis());
                     } catch (Throwable e) {
                        a.a_2.k(e);
                     }
                  }
               }

               JSONObject replyJson;
               if (cached == null) {
                  // On a miss the reply is fetched through requestInbox with getReply and this
                  // message id, and its reply object is used.
                  replyJson = controller.accountManager.requestInbox(replyStore, "getReply", reply.messageId, null).getJSONObject("reply");
               } else {
                  replyJson = cached;
               }

               Intrinsics.checkNotNull(replyJson);
               JSONArray body = replyJson.getJSONArray("body");
               int length = body.length();
               ArrayList items = new ArrayList(length);

               // Each body block becomes one item in order: text blocks give a TextItem, image
               // blocks a BitmapItem, and any other type aborts the whole reply with an
               // IllegalStateException.
               for (int index = 0; index < length; ++index) {
                  JSONObject block = body.getJSONObject(index);
                  String type = block.getString("type");
                  Object item;
                  if (Intrinsics.areEqual(type, "text")) {
                     String text = block.getString("text");
                     Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                     item = new TextItem(text);
                  } else {
                     if (!Intrinsics.areEqual(type, "image")) {
                        throw new IllegalStateException("Unknown feedback reply block");
                     }

                     String dataUrl = block.getString("dataUrl");
                     Intrinsics.checkNotNullExpressionValue(dataUrl, "getString(...)");
                     int comma = y1.i_2.p0(dataUrl, ',', 0, 6);
                     Bitmap bitmap = null;
                     // The bitmap stays null, and a BitmapItem holding null is still added, when
                     // comma is negative, the text before it is not a PNG, JPEG or WebP Base64
                     // prefix, the Base64 is invalid, or the size cannot be read.
                     if (comma >= 0) {
                        String prefix = dataUrl.substring(0, comma);
                        Intrinsics.checkNotNullExpressionValue(prefix, "substring(...)");
                        if (d1.j_2.j0(new String[]{"data:image/png;base64", "data:image/jpeg;base64", "data:image/webp;base64"}).contains(prefix)) {
                           byte[] imageBytes;
                           try {
                              String encoded = dataUrl.substring(comma + 1);
                              Intrinsics.checkNotNullExpressionValue(encoded, "substring(...)");
                              // Flag 0 is Base64.DEFAULT; malformed text throws
                              // IllegalArgumentException, which is caught so only this block's
                              // image is lost.
                              imageBytes = Base64.decode(encoded, 0);
                           } catch (IllegalArgumentException e) {
                              imageBytes = null;
                           }

                           if (imageBytes != null) {
                              BitmapFactory.Options bounds = new BitmapFactory.Options();
                              bounds.inJustDecodeBounds = true;
                              BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
                              // A width or height of zero or less means the bytes were not
                              // readable as an image, and the full decode is skipped.
                              if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                 // Halves the size until the image fits within 1400x1800.
                                 int sampleSize = 1;
                                 while (bounds.outWidth / sampleSize > 1400 || bounds.outHeight / sampleSize > 1800) {
                                    sampleSize *= 2;
                                 }

                                 // Example: 5000 by 3000 becomes 2500 by 1500 at sample 2, still
                                 // too wide, then 1250 by 750 at sample 4, which fits.
                                 BitmapFactory.Options options = new BitmapFactory.Options();
                                 options.inSampleSize = sampleSize;
                                 bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                              }
                           }
                        }
                     }

                     item = new BitmapItem(bitmap);
                  }

                  items.add(item);
               }

               // Only a freshly fetched reply whose items controller.allResolved accepts is stored
               // through DeferredActionTask, so a reply read from the cache is not written back.
               if (cached == null && controller.allResolved(items)) {
                  String replyId = reply.messageId;
                  AccountStore replyStoreData = replyStore.store;
                  replyStore.runLocked(new DeferredActionTask(replyStore, replyId, replyStoreData, replyJson, 1));
               }

               // A non-null readAt is recorded through StoreCommitAction, and the same test gives
               // the Boolean returned next to the items in the Pair.
               if (!replyJson.isNull("readAt")) {
                  String replyId = reply.messageId;
                  long readAt = replyJson.getLong("readAt");
                  replyStore.runLocked(new StoreCommitAction(replyStore, replyId, readAt));
               }

               Boolean read = !replyJson.isNull("readAt");
               return new kotlin.Pair(items, read);
            }
            case 7: {
               String generation = (String)this.secondArg;
               kotlin.Unit unit = kotlin.Unit.INSTANCE;
               String ownerId = (String)this.thirdArg;
               a.a_2.V(result);
               UsageTracker tracker = (UsageTracker)this.firstArg;
               EventStore store = tracker.store;
               kotlinx.coroutines.sync.Mutex lock = tracker.cache;
               // Uploads the pending payload only while the owner and generation are unchanged.
               if (lock.tryLock(null)) {
                  try {
                     // The owner must still be current, the stored generation unchanged and a
                     // network active before the payload is built.
                     if (ownerId.equals(tracker.currentOwner())
                           && Intrinsics.areEqual(store.getGeneration(ownerId), generation)
                           && NetworkMonitor.Companion.get(tracker.context).hasActiveNetwork()) {
                        JSONObject payload = store.buildPayload(ownerId);
                        // A null payload or a saved flag that is missing or false skips
                        // updateOwnerData, and the generation is compared again afterwards so the
                        // update is skipped when it changed during the upload.
                        if (payload != null
                           && ((ParentAccountManager)tracker.ownerSource.getValue())
                              .reportAnalytics(ownerId, payload)
                              .optBoolean("saved")
                           && Intrinsics.areEqual(store.getGeneration(ownerId), generation)) {
                           store.updateOwnerData(ownerId, payload);
                        }
                     }
                  } catch (CancellationException e) {
                     // Cancellation is rethrown so the coroutine can stop. Every other exception
                     // is reduced to its simple class name for androidx.lifecycle.o0_2.c, and the
                     // body still returns kotlin.Unit.INSTANCE.
                     throw e;
                  } catch (Exception e) {
                     Object[] args = new Object[1];
                     args[0] = e.getClass().getSimpleName();
                     androidx.lifecycle.o0_2.c(args);
                  } finally {
                     // Once acquired, the mutex is released on every path, including cancellation.
                     lock.unlock(null);
                  }
               }

               return unit;
            }
            default: {
               a.a_2.V(result);
               ParentStatsActivity activity = (ParentStatsActivity)this.secondArg;
               ArrayList days = (ArrayList)this.thirdArg;
               Object recorded;

               try {
                  // getSessionState is read inside the try, so a failure there also yields null.
                  LorreVel lorreVel = activity.getSessionState();
                  // Only the day field of each DailyAnswers is passed to usageSnapshotFor. Any failure,
                  // including in activity.alive(), becomes null through the kotlin.Result.Failure check.
                  ArrayList dayValues = new ArrayList(d1.l_2.Z(days));
                  Iterator iterator = days.iterator();

                  while (iterator.hasNext()) {
                     dayValues.add(((DailyAnswers)iterator.next()).day);
                  }

                  // usageSnapshotFor gets the day values in the same order as days.
                  recorded = lorreVel.usageSnapshotFor(dayValues);
               } catch (Throwable e) {
                  recorded = a.a_2.k(e);
               }

               return recorded instanceof kotlin.Result.Failure ? null : recorded;
            }
         }
      } catch (Throwable thrown) {
         // Anything that leaves a body, including JSON errors and ParentLoginRequiredException, is
         // rethrown unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
