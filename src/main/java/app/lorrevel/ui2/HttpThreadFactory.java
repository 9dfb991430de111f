/*
 * Creates daemon threads named "LorreVel-http", so these threads alone do not keep the JVM
 * running.
 */
package app.lorrevel.ui2;

import java.util.concurrent.ThreadFactory;

public final class HttpThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "LorreVel-http");
        thread.setDaemon(true);
        return thread;
    }
}
