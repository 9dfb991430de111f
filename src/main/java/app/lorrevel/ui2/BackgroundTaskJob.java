/*
 * Runs one of two coroutine bodies chosen by kind: kind 0 repeatedly compresses stored
 * conversation batches through an AiClient, and any other kind sends a connection test prompt and
 * reports whether it threw. invoke builds a fresh instance through create, which copies context
 * and kind and stores the scope argument, then runs invokeSuspend on it. Kind 0 works with other
 * code through BackgroundFlags, whose lock guards pending and working. If pending is set again
 * while batches are being processed, the loop makes another pass before it clears working.
 */
package app.lorrevel.ui2;

import android.content.Context;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

public final class BackgroundTaskJob extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the body: 0 for memory compression, anything else for the connection test. create
     * keeps 0 as 0 and turns every other value into 1.
     */
    public final int kind;
    public final Context context;
    /**
     * Holds the first argument that create receives; invokeSuspend does not read it.
     */
    public Object scope;

    public BackgroundTaskJob(Context context, kotlin.coroutines.Continuation continuation, int i) {
        super(2, continuation);
        this.kind = i;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Kind 0 discards invokeSuspend's value and returns Unit, while other kinds return it,
        // which for the connection test is a Boolean.
        switch (this.kind) {
            case 0: {
                BackgroundTaskJob backgroundTaskJob = (BackgroundTaskJob) create(obj, (kotlin.coroutines.Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                backgroundTaskJob.invokeSuspend(unit);
                return unit;
            }
            default:
                return ((BackgroundTaskJob) create(obj, (kotlin.coroutines.Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final kotlin.coroutines.Continuation create(Object obj, kotlin.coroutines.Continuation continuation) {
        switch (this.kind) {
            case 0: {
                BackgroundTaskJob backgroundTaskJob = new BackgroundTaskJob(this.context, continuation, 0);
                backgroundTaskJob.scope = obj;
                return backgroundTaskJob;
            }
            default: {
                BackgroundTaskJob backgroundTaskJob2 = new BackgroundTaskJob(this.context, continuation, 1);
                backgroundTaskJob2.scope = obj;
                return backgroundTaskJob2;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        switch (this.kind) {
            case 0: {
                a.a_2.V(obj);
                while (true) {
                    // Pending is checked and cleared under the same lock that guards working, so
                    // working is set to false only when a check under the lock finds nothing
                    // pending.
                    synchronized (BackgroundFlags.lock) {
                        if (!BackgroundFlags.pending) {
                            BackgroundFlags.working = false;
                            return Unit.INSTANCE;
                        }
                        BackgroundFlags.pending = false;
                    }
                    Context context = this.context;
                    // Any failure in a pass is caught and passed to a.a_2.k, and then the outer
                    // loop checks pending again instead of ending the job.
                    try {
                        Intrinsics.checkNotNull(context);
                        ConversationMemory memory = new ConversationMemory(context);
                        AiClient client = new AiClient(context, 2);
                        // Compress pending conversation batches until none are left.
                        while (true) {
                            MemoryBatch batch = memory.nextBatch();
                            if (batch == null) {
                                break;
                            }
                            // The "memory" template gets two named values: the batch's existing
                            // summary and its messages, passed through d1.k_2.o0 with a newline
                            // separator.
                            Pair[] pairs = new Pair[2];
                            String transcript = d1.k_2.o0(batch.messages, "\n", new monitor.TextMapper(10), 30);
                            String summary = batch.summary;
                            pairs[0] = new Pair("历史摘要", summary);
                            pairs[1] = new Pair("待压缩问答", transcript);
                            String prompt = client.renderPrompt("memory", d1.y.c0(pairs));
                            monitor.TextMapper onReply = new monitor.TextMapper(9);
                            // The reply from complete is cast to String and applied to this batch.
                            // The inner loop then asks for the next batch and ends when nextBatch
                            // returns null or a call throws.
                            memory.applySummary(batch, (String) client.complete(prompt, d1.s_2.a, 2, onReply));
                        }
                    } catch (Throwable th) {
                        a.a_2.k(th);
                    }
                }
            }
            default: {
                a.a_2.V(obj);
                Context context2 = this.context;
                Object result;
                try {
                    Intrinsics.checkNotNull(context2);
                    AiClient client2 = new AiClient(context2, 2);
                    monitor.TextMapper onReply2 = new monitor.TextMapper(8);
                    // Sends a fixed prompt that asks the model for a set reply; the reply is not
                    // checked here, only whether building the client or send throws.
                    client2.send("当前正在测试大模型的连接情况，请你只回复\"连接成功\"", a.a_2.A(null), onReply2);
                    result = Unit.INSTANCE;
                } catch (Throwable th2) {
                    result = a.a_2.k(th2);
                }
                // Returns true when the try stored Unit, and false when the value stored by the
                // catch is a kotlin.Result.Failure.
                return !(result instanceof kotlin.Result.Failure);
            }
        }
    }
}
