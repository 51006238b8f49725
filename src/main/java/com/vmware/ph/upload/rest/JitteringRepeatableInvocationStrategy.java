package com.vmware.ph.upload.rest;

import com.vmware.ph.client.api.exceptions.PhClientConnectionException;

import java.time.Duration;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * This class implements the {@link RepeatableInvocationStrategy} interface in such a way that each consecutive
 * invocation takes effect only after a specific jittering. The jittering interval is configured by providing a
 * minimum and maxmimum duration. The closer the consecutive executions happen, the closer the jittering is to the
 * minimum duration.
 *
 * <strong>Note:</strong> The time waiting is based on a sleep operation, so there is no guarantee that it will be
 * exact.
 */
public class JitteringRepeatableInvocationStrategy implements RepeatableInvocationStrategy {

    private static final long ONE_SECOND_IN_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Maximum duration waited between two consecutive method invocations.
     */
    private final Duration maxBackoffDuration;

    /**
     * Minimum duration waited between two consecutive method invocations.
     */
    private final Duration minJitterDuration;

    /**
     * Optional that contains {@link Random} in case a fixed value is required between two runs, typically for testing
     * purposes.
     */
    private Optional<Random> fixedRandom = Optional.empty();

    /**
     * Constructs a new instance.
     *
     * @param maxBackoffDuration
     *        max backoff duration non-null is expected
     * @param minJitterDuration
     *        min jitter non-null is expected
     *
     * @throws IllegalArgumentException
     *         in case maximum backoff duration is less than the minimum jitter duration
     */
    public JitteringRepeatableInvocationStrategy(Duration maxBackoffDuration, Duration minJitterDuration) {
        // Compared in milliseconds. Equal durations give a fixed wait of minJitterDuration on
        // every retry.
        if (maxBackoffDuration.toMillis() < minJitterDuration.toMillis()) {
            throw new IllegalArgumentException("Maximum backoff duration must be larger or equal to the minimum" +
                                               " jitter duration.");
        }

        this.maxBackoffDuration = maxBackoffDuration;
        this.minJitterDuration = minJitterDuration;
    }

    /**
     * Sets up value to be used in calculations instead of a random one.
     */
    void setFixedRandomGenerator(Optional<Random> fixedRandom) {
        this.fixedRandom = fixedRandom;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T invoke(HttpExecutor.PhCallable<T> task, int invocationCycle) throws PhClientConnectionException {

        if(invocationCycle < 0) {
            throw new IllegalArgumentException("Provide a non-negative invocation cycle.");
        }

        Duration jitterDuration = getJitterDuration(invocationCycle);

        try {
            Thread.sleep(jitterDuration.toMillis());
        } catch (InterruptedException e) {
            // An interrupted sleep ends the invocation with an unchecked exception, and the task
            // is not called.
            throw new RuntimeException(e);
        }

        return task.call();
    }

    /**
     * @return a {@code Duration} instance representing the period of time to wait before the next method invocation
     */
    Duration getJitterDuration(int invocationCycle) {
        // The first attempt runs without waiting, not even the minimum.
        if (invocationCycle == 0) {
            return Duration.ZERO;
        }

        Random random = fixedRandom.orElseGet(ThreadLocalRandom::current);

        long jitterIntervalMillis = maxBackoffDuration.toMillis() - minJitterDuration.toMillis();
        long additionalBackoff = 0;

        boolean isThereRoomForAdditionalBackoff = jitterIntervalMillis > 0;
        if (isThereRoomForAdditionalBackoff) {
            // Plus one because the nextInt bound is exclusive, so the full maximum can be reached.
            long backoffCap = jitterIntervalMillis + 1;

            int exponent = invocationCycle + 1;
            // The range doubles each cycle: cycle 1 gives 1000 * (2 << 2) = 8000 ms and cycle 2
            // gives 16000 ms. exponent % 20 wraps, so cycle 19 gives 2000 ms.
            long nextBackoffRange = ONE_SECOND_IN_MILLIS * (2 << (exponent % 20));

            // Uniform in [0, bound). For example, with min 1 s, max 5 s and cycle 1, the bound is
            // min(4001, 8000) = 4001, so the wait is 1000 to 5000 ms.
            additionalBackoff = random.nextInt((int) Math.min(backoffCap, nextBackoffRange));
        }

        return minJitterDuration.plus(Duration.ofMillis(additionalBackoff));
    }
}
