@file:JvmName("StreamReview")

package app.lorrevel.ui2

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Reviews the chunks of [buffer] in the order they were sent: each goes to its dispatcher (the
 * output review), and the first chunk that does not come back as passed marks the stream finished
 * and runs its ready callback once, which recalls the reply. Ends when the channel is closed.
 */
fun startReview(buffer: StreamBuffer) {
    buffer.coroutineScope.launch {
        @Suppress("UNCHECKED_CAST")
        for (chunk in buffer.channel as ReceiveChannel<String>) {
            if (buffer.finished.get()) continue
            val verdict = runCatching { runInterruptible { buffer.dispatcher.invoke(chunk) } }.getOrNull()
            val passed = verdict == true || (verdict as? Result<*>)?.getOrNull() == true
            if (!passed && buffer.finished.compareAndSet(false, true)) {
                buffer.ready.invoke()
            }
        }
        buffer.closed = true
    }
}
