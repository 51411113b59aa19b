/**
 * Stand-in for the adapter library nstream.adapter.common: only the members that the adapter, its
 * example and its tests call. NstreamAgent and ProvisionLoader also do the host's part.
 */
module nstream.adapter.common {
  requires transitive swim.recon;
  requires com.fasterxml.jackson.databind;

  exports nstream.adapter.common;
  exports nstream.adapter.common.egress;
  exports nstream.adapter.common.ingress;
  exports nstream.adapter.common.provision;
  exports nstream.adapter.common.schedule;
}
