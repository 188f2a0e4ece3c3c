/*
 * Opens a new FileOutputStream on ./a.class in the working directory on each apply call,
 * rethrowing any open failure unchecked.
 */
package cool.taomu.software.fig.asm.aspect2;

import java.io.FileOutputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;

@SuppressWarnings("all")
class DebugStreamSupplier implements Functions.Function0<FileOutputStream> {
  final AspectUtils aspectUtils;

  DebugStreamSupplier(final AspectUtils aspectUtils) {
    this.aspectUtils = aspectUtils;
  }

  @Override
  public FileOutputStream apply() {
    try {
      // An existing file is truncated; the caller owns and closes the stream.
      return new FileOutputStream("./a.class");
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
