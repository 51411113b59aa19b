// Stand-in for the host's swim.codec.Debug: an object that writes its own debug text.
package swim.codec;

public interface Debug {
  <T> Output<T> debug(Output<T> output);
}
