/*
 * Turns the app's callbacks and LiveData updates into values a test can wait for. Work posted to
 * the main thread only runs while the test spins Robolectric's paused main looper, so every wait
 * idles that looper in a loop with a deadline. forResult and the LiveData until open a latch from
 * the callback and wait through pump. The BooleanSupplier until polls instead, and any wait that
 * runs out fails the test.
 */
package com.fenrivia.chinawisdom.testing;

import static org.junit.Assert.fail;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Waits for the app's callbacks (worker threads) and LiveData (posted to the main looper). */
public final class Wait {
    private Wait() {
    }

    /**
     * Runs an async call and returns what its one callback got, on a worker or the main thread:
     * {@code forResult(cb -> repo.getAll(cb::accept))}.
     */
    public static <T> T forResult(Consumer<Consumer<T>> call) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<T> result = new AtomicReference<>();
        // If the call invokes its callback at once on this thread, the latch is already open and
        // pump returns without idling.
        call.accept(value -> {
            result.set(value);
            done.countDown();
        });
        // Fails after 10 s if the callback never runs; a callback that delivers null gives null.
        pump(done);
        return result.get();
    }

    /** Observes until a value meets the condition, running the main looper meanwhile. */
    public static <T> T until(LiveData<T> live, Predicate<T> condition) {
        CountDownLatch met = new CountDownLatch(1);
        AtomicReference<T> seen = new AtomicReference<>();
        // Values that do not meet the condition are ignored. Only the first matching value counts,
        // since later ones find the latch already open.
        Observer<T> observer = value -> {
            if (condition.test(value)) {
                seen.set(value);
                met.countDown();
            }
        };
        // observeForever needs no lifecycle owner, and LiveData hands a value it already holds to
        // the new observer at once.
        live.observeForever(observer);
        try {
            pump(met);
        } finally {
            // Removed in finally, so a failed wait leaves no observer on the LiveData.
            live.removeObserver(observer);
        }
        return seen.get();
    }

    /** Runs the main looper until the condition holds (a reply that leads to a popup, say). */
    public static void until(BooleanSupplier condition) {
        until(10, condition);
    }

    /** The same, for at most this many seconds (a wait that the SDK times by the clock, say). */
    public static void until(int seconds, BooleanSupplier condition) {
        // 1000L makes the product a long, so a large seconds value cannot overflow int.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The condition is tested before any deadline check, so one already met never fails. A
            // slow check can overrun the deadline by one round.
            if (System.currentTimeMillis() > deadline) fail("not met within " + seconds + " s");
        }
    }

    /** Runs the main looper (where callbacks are posted) until the latch opens, 10 s at most. */
    private static void pump(CountDownLatch latch) {
        long deadline = System.currentTimeMillis() + 10_000;
        try {
            // Each 10 ms wait on the latch is followed by one idle of the main looper, which runs
            // the callbacks posted there.
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
                if (System.currentTimeMillis() > deadline) fail("no callback within 10 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
