package nstream.adapter.jms;

/**
 * Behaviour of a JMS source
 */
public interface JMSSource {
  void start();
  void stop();

  /**
   * build() requires an agent, a consumer and a connection provision.
   */
  static JMSSourceBuilder builder() {
    return new JMSSourceBuilder();
  }
}
