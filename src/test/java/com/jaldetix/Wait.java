package com.jaldetix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, in real and looper time, until a condition holds or 15 seconds pass. */
public final class Wait {
    private Wait() {
    }

    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms make 15 seconds. The condition is checked after each idle, and the
        // real sleep gives background threads time to post.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
