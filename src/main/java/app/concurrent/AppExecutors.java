package app.concurrent;

import java.util.concurrent.Executors;

/**
 * androidx.arch.core's ArchTaskExecutor (kind 0) and DefaultTaskExecutor (kind 1), merged. Only
 * their state is kept, not the TaskExecutor methods.
 */
public final class AppExecutors {

    public static volatile AppExecutors INSTANCE;

    public final Object executor;

    // kind 1 holds a plain lock object; any other kind wraps a new kind-1 instance
    public AppExecutors(int kind) {
        switch (kind) {
            case 1:
                this.executor = new Object();
                Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
                return;
            default:
                // The default kind nests one kind-1 instance, so construction recurses exactly one
                // level.
                this.executor = new AppExecutors(1);
                return;
        }
    }
}
