/*
 * Tests a JitteringRepeatableInvocationStrategy built with a 5 s maximum and a 1 s minimum. Cycle
 * 0 waits nothing, later cycles wait within those bounds, and a reversed range or a negative cycle
 * throws IllegalArgumentException.
 */
package com.vmware.ph.upload.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Optional;
import java.util.Random;

import org.junit.jupiter.api.Test;

class JitteringRepeatableInvocationStrategyTest {

   private final JitteringRepeatableInvocationStrategy strategy =
         new JitteringRepeatableInvocationStrategy(Duration.ofSeconds(5), Duration.ofSeconds(1));

   @Test
   void firstAttemptRunsAtOnceAndRetriesWaitBetweenMinimumAndMaximum() {
      assertEquals(Duration.ZERO, strategy.getJitterDuration(0));
      // A seeded Random makes the drawn waits the same on every run, so a failing cycle can be
      // reproduced.
      strategy.setFixedRandomGenerator(Optional.of(new Random(7)));
      for (int cycle = 1; cycle < 25; cycle++) {
         Duration wait = strategy.getJitterDuration(cycle);
         // Both bounds are inclusive, in milliseconds: 1000 for the minimum and 5000 for the
         // maximum.
         assertTrue(wait.toMillis() >= 1000 && wait.toMillis() <= 5000, "cycle " + cycle + ": " + wait);
      }
   }

   @Test
   void rejectsAMaximumBelowTheMinimumAndANegativeCycle() {
      assertThrows(IllegalArgumentException.class,
                   () -> new JitteringRepeatableInvocationStrategy(Duration.ofSeconds(1), Duration.ofSeconds(2)));
      assertThrows(IllegalArgumentException.class, () -> strategy.invoke(() -> "never", -1));
   }
}
