/*
 * Runs one Callable on its own daemon thread, started by the constructor, and lets a caller wait
 * for the result while doing other work between short polls. The outcome is kept in a
 * CompletableFuture, so await called after the work has finished returns at once. A failure of the
 * work is rethrown from await as an IllegalStateException carrying the original cause.
 */
package dev.tc4.resourceadapter;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class StartupTask<T> {
    private final CompletableFuture<T> completion = new CompletableFuture<>();

    public StartupTask(Callable<T> work) {
        Thread thread = new Thread(() -> {
            // Catching Throwable makes even Errors complete the future, so await never waits on a
            // worker that has died.
            try { completion.complete(work.call()); }
            catch (Throwable throwable) { completion.completeExceptionally(throwable); }
        }, "ThaumcraftResourceAdapter worker");
        // As a daemon, an unfinished download does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public T await(Runnable renderProgress) {
        // Poll the result so the caller can keep rendering progress meanwhile
        while (true) {
            // Each 50 ms timeout runs renderProgress once before polling again.
            try { return completion.get(50, TimeUnit.MILLISECONDS); }
            catch (TimeoutException pending) { renderProgress.run(); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while preparing Modernity resources", interrupted);
            } catch (ExecutionException failure) {
                throw new IllegalStateException("ThaumcraftResourceAdapter could not prepare Modernity. "
                        + "Check network access and config/" + AdapterConfig.FILE
                        + ". The previous resource pack was preserved. " + failure.getCause().getMessage(), failure.getCause());
            }
        }
    }
}
