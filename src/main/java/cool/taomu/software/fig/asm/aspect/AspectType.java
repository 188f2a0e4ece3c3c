/*
 * Picks which advice adapter AspectAdapter wraps a matching method in.
 */
package cool.taomu.software.fig.asm.aspect;

@SuppressWarnings("all")
public enum AspectType {
  BEFORE,
  
  AFTER;
}
