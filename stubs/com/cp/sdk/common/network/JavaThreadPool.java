// Stand-in for the cp network SDK (com.cp.sdk.common.network): runs work on background threads.
package com.cp.sdk.common.network;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class JavaThreadPool {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "JavaThreadPool");
            t.setDaemon(true);
            return t;
        }
    });

    public static void doIt(Runnable runnable) {
        POOL.execute(runnable);
    }
}
