// Stand-in for the adapter library's AdapterSettings.
package nstream.adapter.common;

import swim.codec.Debug;

public interface AdapterSettings extends Debug {
}
