/*
 * Keeps one registry of generated proxy classes. build reads an Aspect-annotated class, and for
 * each Around method and each target class listed in it, calls aspect to generate a class whose
 * overridden methods pack the call into an AspectHandle and pass it to that Around method. The
 * generated class is loaded at once and stored under the target's name, so getClass by class or by
 * name returns it afterwards.
 */
package cool.taomu.software.fig.asm.aspect2;

import cool.taomu.software.fig.asm.aspect2.annotation.Around;
import cool.taomu.software.fig.asm.aspect2.annotation.Aspect;
import cool.taomu.software.fig.asm.generate.GenerateUtils;
import cool.taomu.software.fig.asm.utils.BytecodeUtils;
import cool.taomu.software.fig.asm.utils.FigGeneratorAdapter;
import cool.taomu.software.fig.classloader.FigClassLoaderManage;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AspectUtils {
  /**
   * Maps a target's binary name to its generated class; a later build for the same target replaces
   * the entry.
   */
  private final HashMap<String, Class<?>> aspectClassMap = new HashMap<String, Class<?>>();

  private static final AspectUtils instance = new AspectUtils();

  private final static String CLASS_NAME_PREFIX = "FigAspect_";

  private final boolean isDebug = false;

  private AspectUtils() {
  }

  public static synchronized AspectUtils getInstance() {
    return instance;
  }

  public AspectUtils build(final Class<?> aspectClass) {
    Aspect aspect = aspectClass.getAnnotation(Aspect.class);
    // Classes without the Aspect annotation are skipped, and build still returns this for
    // chaining.
    if (aspect != null) {
      Method[] declaredMethods = aspectClass.getDeclaredMethods();
      for (final Method method : declaredMethods) {
        Around around = method.getAnnotation(Around.class);
        if (around != null) {
          Consumer<Class<?>> _function = (Class<?> it) -> {
            // When two Around methods list the same class, the one visited last wins, and
            // getDeclaredMethods returns methods in no particular order.
            this.aspectClassMap.put(it.getName(), this.aspect(it, aspectClass, method.getName()));
          };
          ((List<Class<?>>) Conversions.doWrapArray(around.value())).forEach(_function);
        }
      }
    }
    return this;
  }

  public Class<?> getClass(final Class<?> clazz) {
    return this.getClass(clazz.getName());
  }

  public Class<?> getClass(final String name) {
    // Returns null for any class not yet built.
    return this.aspectClassMap.get(name);
  }

  // Generates a subclass of dest whose methods hand the call to the aspect's around method.
  public Class<?> aspect(final Class<?> dest, final Class<?> aspect, final String methodName) {
    try {
      GenerateUtils generateUtils = new GenerateUtils();
      // With dashes removed the name is the prefix plus 32 hex digits, new for each call.
      String suffix = UUID.randomUUID().toString().replace("-", "");
      final String uuid = (AspectUtils.CLASS_NAME_PREFIX + suffix);
      byte[] newClassBytes = generateUtils.gen(uuid,
          dest, null, (visitor, superName, interfaces) -> {
            String _descriptor = Type.getType(Logger.class).getDescriptor();
            // A private static Logger named LOG, set in the generated static initializer from
            // LoggerFactory.getLogger applied to the generated class itself.
            visitor.visitField((Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC),
                "LOG", _descriptor, null, null).visitEnd();
            org.objectweb.asm.commons.Method clinitMethod = org.objectweb.asm.commons.Method.getMethod("void <clinit>()");
            final GeneratorAdapter staticInit = new GeneratorAdapter(Opcodes.ACC_STATIC, clinitMethod,
                null, null, visitor);
            Type _objectType = Type.getObjectType(uuid);
            staticInit.push(_objectType);
            staticInit.invokeStatic(Type.getType(LoggerFactory.class),
                org.objectweb.asm.commons.Method.getMethod("org/slf4j/Logger getLogger(java/lang/Class)", true));
            Type _objectType_1 = Type.getObjectType(uuid);
            Type _type = Type.getType(Logger.class);
            staticInit.putStatic(_objectType_1, "LOG", _type);
            staticInit.returnValue();
            staticInit.endMethod();
            // Only methods declared on dest are overridden, each as public whatever its original
            // access; final, static and synthetic ones are skipped, as a subclass cannot override
            // them. The body collects the arguments, the reflected Method and a dest instance
            // into an AspectHandle, then passes that handle to the aspect method.
            Consumer<Method> _function = (final Method declared) -> {
              try {
                if (Modifier.isFinal(declared.getModifiers()) || Modifier.isStatic(declared.getModifiers()) || declared.isSynthetic()) {
                  return;
                }
                // Same name and descriptor as the declared method, so the generated method
                // overrides it.
                final org.objectweb.asm.commons.Method method = org.objectweb.asm.commons.Method.getMethod(declared);
                final FigGeneratorAdapter adapter = new FigGeneratorAdapter(Opcodes.ACC_PUBLIC,
                    method, null, null, visitor);
                // Each string names a local that later loadLocal calls read back.
                adapter.newInstance("aspect", aspect);
                adapter.newInstance("aspectHandle", AspectHandle.class);
                adapter.loadLocal("aspectHandle");
                FigGeneratorAdapter.FigAsm _function_1 = (FigGeneratorAdapter asm) -> {
                  BytecodeUtils.buildArguments(method, asm);
                };
                int _size = ((List<Type>) Conversions.doWrapArray(method.getArgumentTypes())).size();
                // One slot per parameter, filled by buildArguments, then stored in the handle
                // through setArguments.
                adapter.newArray(_size, Object.class, _function_1);
                adapter.invokeVirtual(AspectHandle.class,
                    "void setArguments(Object[])");
                adapter.loadLocal("aspectHandle");
                // Builds dest.class.getDeclaredMethod(name, types) at run time; for parameters
                // (String, int) the Class array gets String.class at 0 and int.class at 1.
                adapter.push(dest);
                adapter.push(method.getName());
                FigGeneratorAdapter.FigAsm _function_2 = (FigGeneratorAdapter asm) -> {
                  int _size_1 = ((List<Type>) Conversions.doWrapArray(method.getArgumentTypes())).size();
                  boolean _greaterThan = (_size_1 > 0);
                  if (_greaterThan) {
                    for (int i = 0; (i < ((List<Type>) Conversions.doWrapArray(method.getArgumentTypes())).size());
                        i++) {
                      {
                        asm.dup();
                        asm.push(i);
                        Type _elementType = method.getArgumentTypes()[i];
                        asm.push(_elementType);
                        asm.visitInsn(Opcodes.AASTORE);
                      }
                    }
                  } else {
                    asm.visitInsn(Opcodes.ACONST_NULL);
                  }
                };
                int _size_1 = ((List<Type>) Conversions.doWrapArray(method.getArgumentTypes())).size();
                adapter.newArray(_size_1, Class.class, _function_2);
                adapter.invokeVirtual(Class.class,
                    "java/lang/reflect/Method getDeclaredMethod (java/lang/String,java/lang/Class[])", true);
                adapter.invokeVirtual(AspectHandle.class, "void setMethod(java/lang/reflect/Method)",
                    true);
                adapter.newInstance("dest", dest);
                adapter.loadLocal("aspectHandle");
                adapter.loadLocal("dest");
                adapter.invokeVirtual(AspectHandle.class, "void setInstance(Object)");
                adapter.loadLocal("aspect");
                adapter.loadLocal("aspectHandle");
                // Looked up at generation time: aspect must declare methodName with exactly one
                // AspectHandle parameter, or NoSuchMethodException aborts the whole generation
                // through the catch below.
                final Method aspectMethod = aspect.getDeclaredMethod(methodName, AspectHandle.class);
                adapter.invokeVirtual(aspect, aspectMethod);
                BytecodeUtils.buildReturnValue(declared, adapter);
                adapter.returnValue();
                adapter.endMethod();
              } catch (Throwable _e) {
                throw Exceptions.sneakyThrow(_e);
              }
            };
            ((List<Method>) Conversions.doWrapArray(dest.getDeclaredMethods())).forEach(_function);
          }, false);
      // Each generated class is registered under its own name in a new FigClassLoaderManage, and
      // what getClassLoader returns for that name is the class handed back.
      FigClassLoaderManage fig = new FigClassLoaderManage();
      fig.register(uuid, newClassBytes);
      return fig.getClassLoader(uuid);
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
