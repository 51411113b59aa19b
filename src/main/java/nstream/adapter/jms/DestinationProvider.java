package nstream.adapter.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Defines a resolver function for a {@link Destination} that is aware of its
 * {@link javax.jms.Session} creation context.
 */
@FunctionalInterface
public interface DestinationProvider {

  /**
   * @param session the {@link Session} in which to resolve the {@link Destination}
   * @return the resolved {@link Destination}
   * @throws JMSException if the destination could not be resolved in the given {@link Session}.
   */
  public Destination get(Session session) throws JMSException;
}
