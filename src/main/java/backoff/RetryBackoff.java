package backoff;

import androidx.annotation.GuardedBy;

import com.google.firebase.installations.h_2;

import java.util.concurrent.TimeUnit;

/** Decides when new requests should be blocked. */
class RetryBackoff {
  private static final long nonRetryableDelayMillis = TimeUnit.HOURS.toMillis(24);

  private static final long maxBackoffMillis = TimeUnit.MINUTES.toMillis(30);

  private final h_2 clock;

  @GuardedBy("this")
  private long backoffUntil;

  @GuardedBy("this")
  private int failureCount;

  RetryBackoff() {
    this.clock = h_2.c();
  }

  /** Returns how long to wait before the next request is allowed. */
  private synchronized long computeBackoffMillis(int statusCode) {
    // Non-retryable statuses always wait 24 hours, whatever the failure count.
    if (!isRetryableStatus(statusCode)) {
      // Return our default number of milliseconds to wait.
      return nonRetryableDelayMillis;
    }

    // Return an exponentially-increasing backoff time.
    double exponentialBackoff = Math.pow(2, failureCount);
    long jitter = clock.e();
    // The cap applies after jitter is added, so the result never exceeds 30 minutes; with
    // failureCount 3 the base is 8.
    return (long) Math.min(exponentialBackoff + jitter, maxBackoffMillis);
  }

  /**
   * Returns true if the response from a backend request indicates that it might succeed in the near
   * future and should be retried. Returns false if the request returns an error that would require
   * action to resolve.
   */
  private static boolean isRetryableStatus(int status) {
    // 429 has a special status code for too many requests.
    // 5xx status codes are server errors that are temporary.
    return status == 429 || (status >= 500 && status < 600);
  }

  /**
   * Determines if a response from a backend request should trigger a reset to the backoff status.
   */
  private static boolean isResetStatus(int status) {
    // 401 and 404 clear the count like 2xx does; other codes, such as 400, add a failure.
    return (status >= 200 && status < 300) || status == 401 || status == 404;
  }

  /** Resets the backoff to its initial state. */
  private synchronized void reset() {
    failureCount = 0;
  }

  /** Checks if we've waited long enough to send new requests. */
  public synchronized boolean isRequestAllowed() {
    // A zero count allows requests even if backoffUntil still lies ahead, since reset leaves it
    // unchanged.
    return failureCount == 0 || clock.a() > backoffUntil;
  }

  /** Should be called after a request finishes to record the status. */
  public synchronized void recordStatus(int status) {
    if (isResetStatus(status)) {
      reset();
    } else {
      // Counting first means the first failure already uses 2 to the power 1.
      ++failureCount;
      long backoffMillis = computeBackoffMillis(status);
      backoffUntil = clock.a() + backoffMillis;
    }
  }
}
