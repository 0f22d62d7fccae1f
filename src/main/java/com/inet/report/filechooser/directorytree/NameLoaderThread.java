package com.inet.report.filechooser.directorytree;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * this is the thread that will load the name and iconstate of nodes.
 */
public class NameLoaderThread extends Thread {

    private LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    public NameLoaderThread() {
        // A daemon thread, so it never keeps the JVM alive.
        setName("NameAndIconLoader");
        setDaemon(true);
    }

    public void enqueue(Runnable task) {
        // Null tasks are dropped because the queue rejects null.
        if (task != null) {
            tasks.add(task);
        }
    }

    @Override
    public void run() {

        while (true) {
            try {
                // Polls, then sleeps 100 ms. A failing task is swallowed so later tasks still run.
                // An interrupt ends the thread.
                while (!tasks.isEmpty()) {
                    Runnable task = tasks.poll();
                    if (task != null) {
                        task.run();
                    }
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                // just to make sure, run on
            }
        }
    }

}
