/*
 * Zero-argument callback for AiTutorPanel that runs one action chosen by kind. Kind 0 starts or
 * stops voice input. Kind 1 asks for confirmation before a new conversation. Kind 2 dismisses the
 * overlay. Kind 3 turns the panel's initial bitmap into an image attachment, and kinds 4 and above
 * request speech permissions. Kind 3 returns an AiRequestImage or null; every other kind returns
 * Unit, and any throwable is rethrown unchanged through sneakyThrow.
 */
package app.lorrevel.ui2;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.speech.SpeechRecognizer;
import android.util.Base64;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;

public final class ChatActionTask implements Function0 {
    public final int kind;
    public final AiTutorPanel owner;

    public ChatActionTask(AiTutorPanel aiTutorPanel, int n) {
        this.kind = n;
        this.owner = aiTutorPanel;
    }

    @Override
    public final Object invoke() {
        try {
            // Kind 0 falls through its empty case to the voice-input code after the switch.
            switch (kind) {
                default: {
                    // Kinds other than 0–4 call requestSpeechPermissions with false, while kind 4
                    // passes true.
                    this.owner.requestSpeechPermissions(false);
                    return Unit.INSTANCE;
                }
                case 4: {
                    this.owner.requestSpeechPermissions(true);
                    return Unit.INSTANCE;
                }
                case 3: {
                    AiRequestImage aiRequestImage;
                    // With no initial bitmap, kind 3 returns null instead of an attachment.
                    Bitmap bitmap = this.owner.initialImage;
                    if (bitmap != null) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] byArray;
                        try {
                            // PNG is lossless, so the quality of 100 has no effect. A false result
                            // from compress is turned into an IllegalStateException.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                                throw new IllegalStateException("Check failed.");
                            }
                            byArray = byteArrayOutputStream.toByteArray();
                        }
                        catch (Throwable throwable) {
                            // On failure, the stream and the original throwable are passed to
                            // i0.k_2.p before rethrowing.
                            try {
                                throw throwable;
                            }
                            catch (Throwable throwable2) {
                                i0.k_2.p(byteArrayOutputStream, throwable);
                                throw throwable2;
                            }
                        }
                        // The stream is closed here only on the success path.
                        byteArrayOutputStream.close();
                        // Base64 flag 2 is NO_WRAP, so the encoded data URI contains no line
                        // breaks.
                        aiRequestImage = new AiRequestImage("\u9644\u4ef6\uff1a\u5b69\u5b50\u7684\u624b\u5199\u8349\u7a3f", "data:image/png;base64," + Base64.encodeToString(byArray, 2));
                    } else {
                        aiRequestImage = null;
                    }
                    return aiRequestImage;
                }
                case 2: {
                    this.owner.dismissOverlay();
                    return Unit.INSTANCE;
                }
                case 1: {
                    GateActivityBase gateActivityBase;
                    // The negative button has no listener and only closes the dialog. The positive
                    // button runs DialogClickListener(0, owner) on the panel.
                    AlertDialog alertDialog = new AlertDialog.Builder(gateActivityBase = this.owner.host).setTitle("\u5f00\u59cb\u65b0\u5bf9\u8bdd").setMessage("\u4f1a\u6e05\u7a7a\u5f53\u524d\u5bf9\u8bdd\u548c\u8bb0\u5fc6\uff0c\u786e\u5b9a\u5417\uff1f").setNegativeButton("\u53d6\u6d88", null).setPositiveButton("\u786e\u5b9a", new DialogClickListener(0, this.owner)).show();
                    Intrinsics.checkNotNull(alertDialog);
                    // Styling happens after show(), because an AlertDialog's buttons are created
                    // when it is shown.
                    gateActivityBase.styleDialogButtons(alertDialog);
                    return Unit.INSTANCE;
                }
                case 0: 
            }
            AiTutorPanel aiTutorPanel = this.owner;
            GateActivityBase gateActivityBase = aiTutorPanel.host;
            SpeechRecognizer speechRecognizer = aiTutorPanel.recognizer;
            // If a recognizer already exists, it is stopped once and the listening flag keeps
            // later taps from calling stopListening again. No new session is started.
            if (speechRecognizer != null) {
                if (aiTutorPanel.listening) {
                    return Unit.INSTANCE;
                }
                aiTutorPanel.listening = true;
                speechRecognizer.stopListening();
                return Unit.INSTANCE;
            }
            // The on-device check runs only on API 31 and later, since that method is not
            // available below that level.
            boolean bl = Build.VERSION.SDK_INT >= 31 && SpeechRecognizer.isOnDeviceRecognitionAvailable(gateActivityBase);
            boolean bl2 = SpeechRecognizer.isRecognitionAvailable(gateActivityBase);
            // If neither the on-device nor the regular recognizer is available, startVoiceInput
            // runs directly without asking for permission.
            if (!bl && !bl2) {
                aiTutorPanel.startVoiceInput();
                return Unit.INSTANCE;
            }
            // Otherwise RECORD_AUDIO is requested. Both availability flags are handed to
            // ApplyDeviceStateAction to act on once the result arrives.
            aiTutorPanel.permissionRequest.invoke(new String[]{"android.permission.RECORD_AUDIO"}, new ApplyDeviceStateAction(aiTutorPanel, bl, bl2));
            return Unit.INSTANCE;
        } catch (Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
