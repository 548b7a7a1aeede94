package com.dortavan.arch.utility;

import java.util.LinkedList;

/**
 * Runs the tasks handed to invokeLater, in the order given, on a fixed number of worker threads.
 */
public class DefaultThreadPool implements ThreadPool {

    private final LinkedList tasks = new LinkedList();

    public DefaultThreadPool(int poolSize) {
        for (int i = 0; i < poolSize; i++) {
            Thread worker = new Thread("DefaultThreadPool-" + i) {
                public void run() {
                    while (true) {
                        try {
                            nextTask().run();
                        } catch (InterruptedException e) {
                            return;
                        } catch (RuntimeException e) {
                            // a failing task leaves its worker serving the others
                        }
                    }
                }
            };
            // The workers alone do not keep the program running.
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void invokeLater(Runnable task) {
        synchronized (tasks) {
            tasks.addLast(task);
            tasks.notify();
        }
    }

    private Runnable nextTask() throws InterruptedException {
        synchronized (tasks) {
            while (tasks.isEmpty()) {
                tasks.wait();
            }
            return (Runnable) tasks.removeFirst();
        }
    }
}
