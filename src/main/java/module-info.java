/*
 * NStream JMS Ingest Adapter. Provides agent implementation for ingesting JMS messages into Swim
 * using a configured consumer
 */
@SuppressWarnings("JavaModuleNaming")
open module nstream.adapter.jms {

  // Transitive because public signatures here expose JMS, JNDI and adapter-common types.
  requires transitive javax.jms.api;
  requires transitive java.naming;
  requires transitive nstream.adapter.common;

  requires swim.recon;

  exports nstream.adapter.jms;
}
