/*
 * Weaves the advice methods of an @Aspect class into the classes they target and loads the
 * results. build walks the aspect's public methods; each Before or After annotation names a cut
 * class and method, and aspect rewrites that class's bytes through AspectAdapter. Rewritten bytes
 * build up in classBytes, keyed by class name, so several advices on one class are chained, each
 * pass reading the output of the one before. Once all passes are done, every entry is registered
 * with FigClassLoaderManage and loaded, and the loaded classes are returned by name.
 */
package cool.taomu.software.fig.asm.aspect;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.UUID;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.util.TraceClassVisitor;

@SuppressWarnings("all")
public class AspectUtils extends ClassLoader {
  /**
   * Holds the latest woven bytes per class name; both maps are instance fields, so entries from
   * earlier build calls stay and are woven again.
   */
  private HashMap<String, byte[]> classBytes = new HashMap<String, byte[]>();
  
  private HashMap<String, Class<?>> loadedClasses = new HashMap<String, Class<?>>();
  
  private FigClassLoaderManage classloader = new FigClassLoaderManage();
  
  /**
   * 切面入口
   */
  public HashMap<String, Class<?>> build(final Class<?> aspectClass) {
    try {
      // One id per build call, so all advice from one aspect class shares a single field name, for
      // example field_ followed by 32 hex digits.
      final String uuid = UUID.randomUUID().toString().replace("-", "");
      final String newFieldName = "field_" + uuid;
      final Aspect aspectAnnotation = aspectClass.<Aspect>getAnnotation(Aspect.class);
      if (aspectAnnotation != null) {
        // getMethods yields only public methods, inherited ones included, in no fixed order, so
        // the order in which advice is chained is not fixed either.
        final Method[] methods = aspectClass.getMethods();
        for (final Method method : methods) {
          {
            final Before before = method.<Before>getAnnotation(Before.class);
            if ((before != null)) {
              // Only methods declared by the cut class itself are searched; findFirst gives null
              // when no name matches.
              final Method[] beforeMethods = before.value().getDeclaredMethods();
              final Method beforeMethod = IterableExtensions.<Method>findFirst(((Iterable<Method>)Conversions.doWrapArray(beforeMethods)), (Method m) -> {
                return m.getName().equals(before.method());
              });
              // On the first advice for a class this lookup is null, so aspect reads the original
              // class file.
              final byte[] beforeBytes = this.aspect(before.value(), beforeMethod, this.classBytes.get(before.value().getName()), aspectClass, method, newFieldName, AspectType.BEFORE, true);
              this.classBytes.put(before.value().getName(), beforeBytes);
            }
            final After after = method.<After>getAnnotation(After.class);
            if ((after != null)) {
              final Method[] afterMethods = after.value().getDeclaredMethods();
              final Method afterMethod = IterableExtensions.<Method>findFirst(((Iterable<Method>)Conversions.doWrapArray(afterMethods)), (Method m) -> {
                return m.getName().equals(after.method());
              });
              final byte[] afterBytes = this.aspect(after.value(), afterMethod, this.classBytes.get(after.value().getName()), aspectClass, method, newFieldName, AspectType.AFTER, true);
              this.classBytes.put(after.value().getName(), afterBytes);
            }
          }
        }
      }
      for (final String key : this.classBytes.keySet()) {
        {
          byte[] data = this.classBytes.get(key);
          this.classloader.register(key, data);
          final Class<?> loaded = this.classloader.getClassLoader(key).loadClass(key);
          this.loadedClasses.put(key, loaded);
        }
      }
      // The field itself is returned, so the caller's map changes if build runs again.
      return this.loadedClasses;
    } catch (Throwable _e) {
      // Xtend's sneakyThrow rethrows checked exceptions without declaring them.
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public byte[] aspect(final Class<?> cutClass, final Method cutMethod, final byte[] cutBytes, final Class<?> aspectClass, final Method aspectMethod, final String newFieldName, final AspectType type, final boolean isPassMethodName) {
    try {
      ClassReader classReader = null;
      boolean isBytes = (cutBytes != null);
      // Non-empty prior bytes are reparsed; otherwise ASM finds the class file as a resource by
      // the class name.
      if ((isBytes && (cutBytes.length > 0))) {
        classReader = new ClassReader(cutBytes);
      } else {
        classReader = new ClassReader(cutClass.getName());
      }
      // Stack sizes and frames are recomputed around the inserted calls.
      final ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
      // Every pass prints a text listing of the woven class to standard error before the bytes
      // reach the writer.
      final PrintWriter printWriter = new PrintWriter(System.err);
      final TraceClassVisitor classVisitor = new TraceClassVisitor(classWriter, printWriter);
      Class<?> cutClassForAdapter = null;
      // Loading the prior bytes lets AspectAdapter's reflection see fields that earlier passes
      // added.
      if (cutBytes != null) {
        this.classloader.register(cutClass.getName(), cutBytes);
        cutClassForAdapter = this.classloader.getClassLoader(cutClass.getName()).loadClass(cutClass.getName());
      } else {
        cutClassForAdapter = cutClass;
      }
      final AspectAdapter aspectAdapter = new AspectAdapter(classVisitor, cutClassForAdapter, cutMethod, aspectClass, aspectMethod, newFieldName, isPassMethodName, type);
      // EXPAND_FRAMES is needed because the advice adapters allocate new locals through
      // AdviceAdapter.
      classReader.accept(aspectAdapter, ClassReader.EXPAND_FRAMES);
      return classWriter.toByteArray();
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
