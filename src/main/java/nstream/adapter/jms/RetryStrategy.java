package nstream.adapter.jms;

/**
 * <p>
 * A {@link RetryStrategy} decides whether another attempt should be made and how long to wait before it,
 * based on the successes and failures reported to it. The delay behaviour is defined by concrete
 * implementations.
 * </p>
 *
 * <p>
 * {@link RetryStrategy} instances are designed to be reused across multiple calls of {@link RetryStrategy#shouldRetry()},
 * {@link RetryStrategy#interval()}, {@link RetryStrategy#fail()} and {@link RetryStrategy#success()}.
 * </p>
 *
 */
public interface RetryStrategy {

  boolean shouldRetry();

  long interval();

  void fail();

  void success();

  void reset();

  /**
   * Starts at 1 s, doubles after each failure, caps at 300 s and never runs out of attempts.
   */
  static RetryStrategy defaultBackOff() {
    return BackoffStrategy.getDefault();
  }
}
