/* Stand-in for the host platform's thread pool factory: fixed daemon pools that carry the submitter's RequestContext. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ExecutorService executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            public <T> Future<T> submit(Callable<T> task) {
                RequestContext ctx = RequestContext.get().copy();
                return executor.submit(() -> {
                    RequestContext.set(ctx);
                    try {
                        return task.call();
                    } finally {
                        RequestContext.set(null);
                    }
                });
            }
        };
    }
}
