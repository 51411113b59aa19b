package nstream.adapter.jms;

/**
 * A {@link RetryStrategy} implementing an exponential back-off
 */
public class BackoffStrategy implements RetryStrategy {

  private final long initialInterval;
  private final double factor;
  private final long maxInterval;
  private final int maxAttempts;

  private int currentAttempt = 0;
  private long currentInterval;

  public BackoffStrategy(long initialInterval, double factor, long maxInterval, int maxAttempts) {
    this.initialInterval = initialInterval;
    this.factor = factor;
    this.maxInterval = maxInterval;
    this.maxAttempts = maxAttempts;
    this.currentInterval = initialInterval;
  }

  /**
   * @return true if there are more retry attempts remaining, otherwise false
   */
  @Override
  public boolean shouldRetry() {
    // A negative maxAttempts means no limit on retries; zero means shouldRetry is false from the
    // start.
    return maxAttempts < 0 || currentAttempt < maxAttempts;
  }

  /**
   * @return the interval in millis before the next retry attempt is made
   */
  @Override
  public long interval() {
    return currentInterval;
  }

  /**
   * Called to signal that the latest attempt failed.
   * Schedules the next retry.
   */
  @Override
  public void fail() {
    currentAttempt++;
    // Grows geometrically, capped at maxInterval, with fractional millis truncated. With the
    // defaults this gives 1000, 2000, 4000 ... 256000, then 300000 on every later failure.
    currentInterval = Math.min(maxInterval, (long) (currentInterval * factor));
  }

  /**
   * Called to signal that the latest attempt succeeded.
   * Resets back-off.
   */
  @Override
  public void success() {
   currentAttempt = 0;
   currentInterval = initialInterval;
  }

  /**
   * Resets the {@link RetryStrategy} back to its initial state
   */
  @Override
  public void reset() {
    currentAttempt = 0;
    currentInterval = initialInterval;

  }

  /**
   * Return this {@link BackoffStrategy} implementation's default operating parameters:
   *
   * <ul>
   *   <li>Initial retry interval = 1000ms</li>
   *   <li>Interval multiplier = 2</li>
   *   <li>Max retry interval = 300s</li>
   *   <li>Max number of attempts = infinite</li>
   * </ul>
   *
   * @return a {@link BackoffStrategy} parameterised in accordance with default operating parameters.
   */
  public static BackoffStrategy getDefault() {
    // Passing -1 as maxAttempts makes shouldRetry always return true.
    return new BackoffStrategy(1000, 2, 300000, -1);
  }
}
