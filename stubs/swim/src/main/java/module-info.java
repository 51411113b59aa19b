/**
 * Stand-in for the host's swim.recon module: only the members that the adapter, its example and
 * its tests call.
 */
module swim.recon {
  exports swim.codec;
  exports swim.concurrent;
  exports swim.structure;
  exports swim.util;
}
