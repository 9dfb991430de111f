/*
 * Collects streamed text deltas and cuts them into chunks of 500 code points. Each chunk goes
 * through the buffer's DispatchFunction into enqueue, and enqueue puts it on an unbounded channel
 * read by the review that StreamReview starts in the constructor. flush sends whatever is left
 * over and closes the channel. After finished is set, no more text is emitted.
 */
package app.lorrevel.ui2;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.quiz.tasks.QuizTaskLambda;
import monitor.DispatchFunction;
import kotlin.jvm.internal.Intrinsics;

public final class StreamBuffer {
    /**
     * Built once and used by every instance, because the constructor always takes this scope.
     */
    public static final kotlinx.coroutines.CoroutineScope DEFAULT_SCOPE;
    public final kotlinx.coroutines.CoroutineScope coroutineScope;
    public boolean closed;
    public final AtomicBoolean finished;
    public final kotlin.jvm.functions.Function0 ready;
    public final AiClient buffer = new AiClient(new DispatchFunction(1, this, StreamBuffer.class, "enqueue", "enqueue(Ljava/lang/String;)V", 0, 0, 5));
    /**
     * Capacity is Integer.MAX_VALUE, so trySendBlocking in enqueue does not wait for a consumer to
     * keep up.
     */
    public final kotlinx.coroutines.channels.Channel channel = b2.j_2.a(Integer.MAX_VALUE);
    public final QuizTaskLambda dispatcher;

    static {
        kotlinx.coroutines.CompletableJob job = kotlinx.coroutines.SupervisorKt.SupervisorJob(null);
        kotlinx.coroutines.CoroutineDispatcher defaultDispatcher = z1.h0_2.a;
        DEFAULT_SCOPE = z1.y.a(a.a_2.G(job, g2.d_2.c));
    }

    public StreamBuffer(QuizTaskLambda dispatcher, kotlin.jvm.functions.Function0 ready) {
        kotlinx.coroutines.CoroutineScope scope = DEFAULT_SCOPE;
        Intrinsics.checkNotNullParameter(scope, "scope");
        this.dispatcher = dispatcher;
        this.ready = ready;
        this.coroutineScope = scope;
        this.finished = new AtomicBoolean(false);
        // The review starts during construction, so the channel has its reader before the first
        // chunk can arrive.
        StreamReview.startReview(this);
    }

    /** Hands one chunk to the review (the target of the buffer's DispatchFunction). */
    public final void enqueue(String chunk) {
        kotlinx.coroutines.channels.ChannelsKt.trySendBlocking(this.channel, chunk);
    }

    public final void appendDelta(String str) {
        Intrinsics.checkNotNullParameter(str, "delta");
        if (this.finished.get()) {
            return;
        }
        AiClient aiSessionStore = this.buffer;
        StringBuilder sb = (StringBuilder) aiSessionStore.second;
        // An empty delta returns before anything is appended or counted.
        if (str.length() == 0) {
            return;
        }
        sb.append(str);
        if (sb.length() == 0) {
            throw new NoSuchElementException("Char sequence is empty.");
        }
        // A trailing high surrogate waits for its pair before it is counted.
        char charAt = sb.charAt(y1.i_2.l0(sb));
        int length = sb.length();
        if (Character.isHighSurrogate(charAt)) {
            length--;
        }
        // Only complete code points are counted, so a surrogate pair is never split across two
        // chunks.
        int codePointCount = sb.codePointCount(0, length);
        int i = 0;
        // For example, 1,230 buffered code points send two chunks of 500 each, and 230 stay in the
        // buffer for the next delta or for flush.
        while (codePointCount >= 500) {
            int offsetByCodePoints = sb.offsetByCodePoints(i, 500);
            String substring = sb.substring(i, offsetByCodePoints);
            Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
            ((DispatchFunction) aiSessionStore.first).invoke(substring);
            codePointCount -= 500;
            i = offsetByCodePoints;
        }
        // Only the text that was sent is deleted, so the remainder keeps its position at the
        // front.
        sb.delete(0, i);
    }

    public final void flush() {
        if (!this.finished.get()) {
            AiClient aiSessionStore = this.buffer;
            StringBuilder sb = (StringBuilder) aiSessionStore.second;
            // The leftover text goes out as one final chunk of fewer than 500 code points; an
            // empty buffer sends nothing.
            if (sb.length() > 0) {
                String s = sb.toString();
                Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
                ((DispatchFunction) aiSessionStore.first).invoke(s);
            }
            sb.setLength(0);
        }
        // The channel is closed even when finished is set, so the reader can always end.
        this.channel.close(null);
    }
}
