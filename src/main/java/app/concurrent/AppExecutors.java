package app.concurrent;

import app.executor.BaseExecutor;

import java.util.concurrent.Executors;

public final class AppExecutors extends BaseExecutor {

    public static volatile AppExecutors INSTANCE;

    public final Object executor;

    // kind 1 holds a plain lock object; any other kind wraps a new kind-1 instance
    public AppExecutors(int kind) {
        super(0);
        switch (kind) {
            case 1:
                this.executor = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                // The default kind nests one kind-1 instance, so construction recurses exactly one
                // level.
                this.executor = new AppExecutors(1);
                return;
        }
    }
}
