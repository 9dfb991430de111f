/*
 * Coroutine body that marks one feedback reply as read. It calls the controller's
 * ParentAccountManager.requestInbox with action readReply and the reply id, takes the readAt time
 * from the response, and passes it in a StoreCommitAction to the reply store's runLocked. The
 * messageId field holds the controller, conversation the store, and list the reply id. Both kinds
 * do the same work, but kind 0 also checks the id for null, after the request. create copies the
 * job keeping its kind, and invoke runs a fresh copy straight through.
 */
package app.lorrevel.ui2;

import kotlin.jvm.internal.Intrinsics;

public final class MarkReadJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements kotlin.jvm.functions.Function2<Object, Object, Object> {
    public final int kind;
    public final FeedbackRepliesController messageId;
    public final AccountReplyStore conversation;
    public final String list;

    public MarkReadJob(FeedbackRepliesController feedbackRepliesController, AccountReplyStore accountReplyStore, String str, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.messageId = feedbackRepliesController;
        this.conversation = accountReplyStore;
        this.list = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        kotlinx.coroutines.CoroutineScope coroutineScope = (kotlinx.coroutines.CoroutineScope) obj;
        kotlin.coroutines.Continuation continuation = (kotlin.coroutines.Continuation) obj2;
        switch (i) {
            case 0: {
                // Runs the body on the calling thread with Unit as input and returns Unit; the
                // body has no suspension points, so it runs to completion before invoke returns.
                MarkReadJob markReadJob = (MarkReadJob) create(coroutineScope, continuation);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                markReadJob.invokeSuspend(unit);
                return unit;
            }
            default: {
                MarkReadJob markReadJob = (MarkReadJob) create(coroutineScope, continuation);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
                markReadJob.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.kind) {
            case 0: {
                String str = this.list;
                // Each run gets a new job bound to the given continuation, with the same
                // controller, store, id and kind.
                return new MarkReadJob(this.messageId, this.conversation, str, continuation, 0);
            }
            default: {
                String str = this.list;
                return new MarkReadJob(this.messageId, this.conversation, str, continuation, 1);
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    a.a_2.V(obj);
                    ParentAccountManager parentAccountManager = this.messageId.accountManager;
                    AccountReplyStore accountReplyStore = this.conversation;
                    String str = this.list;
                    // getLong throws if readAt is missing or not numeric, so a response without it
                    // leaves the store untouched.
                    long readAt = parentAccountManager.requestInbox(accountReplyStore, "readReply", str, null).getLong("readAt");
                    Intrinsics.checkNotNullParameter(str, "id");
                    accountReplyStore.runLocked(new StoreCommitAction(accountReplyStore, str, readAt));
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    a.a_2.V(obj);
                    ParentAccountManager parentAccountManager2 = this.messageId.accountManager;
                    AccountReplyStore accountReplyStore2 = this.conversation;
                    String str2 = this.list;
                    long readAt2 = parentAccountManager2.requestInbox(accountReplyStore2, "readReply", str2, null).getLong("readAt");
                    accountReplyStore2.runLocked(new StoreCommitAction(accountReplyStore2, str2, readAt2));
                    return kotlin.Unit.INSTANCE;
                }
            }
        } catch (Throwable undeclared) {
            // Network and JSON errors leave the coroutine unchanged, checked ones included.
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
