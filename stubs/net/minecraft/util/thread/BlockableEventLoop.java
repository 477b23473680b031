// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop (the host is not served here): a queue of tasks run on one thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BlockableEventLoop<R extends Runnable> {
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public boolean isSameThread() { return Thread.currentThread() == thread; }

    /** Runs the task now when on the loop's thread, else queues it for the next {@link #runAllTasks()}. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pending.add(task);
    }

    protected void runAllTasks() {
        thread = Thread.currentThread();
        for (Runnable r; (r = pending.poll()) != null; ) r.run();
    }
}
