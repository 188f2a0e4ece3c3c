/*
 * Method visitor that, at each return of an object reference, passes the returned value through
 * the aspect field's method and returns what that method gives back. Only ARETURN exits are
 * rewritten; primitive returns, void returns and throws pass through unchanged. With
 * isPassMethodName the aspect method gets the method name and the value as an Object; otherwise it
 * gets the value only when its single parameter type equals the cut method's return type.
 */
package cool.taomu.software.fig.asm.aspect;

import java.lang.reflect.Method;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

@Accessors
@SuppressWarnings("all")
public class MethodAfterAdapter extends AdviceAdapter {
  private Class<?> aspectClass;
  
  private String aspectFieldName;
  
  private Class<?> cutClass;
  
  private boolean isPassMethodName;
  
  private Method cutMethod;
  
  private Method aspectMethod;
  
  public MethodAfterAdapter(final MethodVisitor methodVisitor, final int access, final String name, final String descriptor, final Class<?> cutClass, final Method cutMethod, final Class<?> aspectClass, final Method aspectMethod, final String aspectFieldName, final boolean isPassMethodName) {
    super(Opcodes.ASM8, methodVisitor, access, name, descriptor);
    this.cutClass = cutClass;
    this.aspectClass = aspectClass;
    this.aspectFieldName = aspectFieldName;
    this.isPassMethodName = isPassMethodName;
    this.cutMethod = cutMethod;
    this.aspectMethod = aspectMethod;
  }
  
  @Override
  public void onMethodExit(final int opcode) {
    switch (opcode) {
      case Opcodes.ARETURN:
        int vi = 0;
        if (this.isPassMethodName) {
          // The value is moved into a fresh local so the aspect receiver can be pushed beneath it,
          // for example stack [ret] becomes [], then [aspect], then [aspect, name, ret] before the
          // call.
          vi = this.newLocal(Type.getType(Object.class));
          this.storeLocal(vi, Type.getType(Object.class));
        } else {
          if (this.aspectMethod.getParameterTypes().length == 1) {
            if (this.cutMethod.getReturnType().equals(this.aspectMethod.getParameterTypes()[0])) {
              vi = this.newLocal(Type.getType(this.cutMethod.getReturnType()));
              this.storeLocal(vi, Type.getType(this.cutMethod.getReturnType()));
            }
          }
        }
        this.loadThis();
        // Reads the field that AspectAdapter declares on the cut class, typed by the aspect
        // class's descriptor.
        this.getField(Type.getType(this.cutClass), this.aspectFieldName, Type.getType(this.aspectClass));
        if (this.isPassMethodName) {
          // getName is the name of the method being rewritten, pushed as a string constant.
          this.push(this.getName());
          this.loadLocal(vi, Type.getType(Object.class));
        } else {
          if (this.aspectMethod.getParameterTypes().length == 1) {
            if (this.cutMethod.getReturnType().equals(this.aspectMethod.getParameterTypes()[0])) {
              this.loadLocal(vi, Type.getType(Object.class));
            }
          }
        }
        // The reflective aspect method is turned into a name and descriptor and called with
        // invokevirtual, so it must be an instance method.
        this.invokeVirtual(Type.getType(this.aspectClass), org.objectweb.asm.commons.Method.getMethod(this.aspectMethod));
        // The aspect's result is cast to this method's return type and is left on the stack for
        // the ARETURN that follows, so it becomes the method's result.
        this.checkCast(Type.getReturnType(this.methodDesc));
        break;
      default:
        break;
    }
  }
  
  @Pure
  public Class<?> getAspectClass() {
    return this.aspectClass;
  }
  
  public void setAspectClass(final Class<?> aspectClass) {
    this.aspectClass = aspectClass;
  }
  
  @Pure
  public String getAspectFieldName() {
    return this.aspectFieldName;
  }
  
  public void setAspectFieldName(final String aspectFieldName) {
    this.aspectFieldName = aspectFieldName;
  }
  
  @Pure
  public Class<?> getCutClass() {
    return this.cutClass;
  }
  
  public void setCutClass(final Class<?> cutClass) {
    this.cutClass = cutClass;
  }
  
  @Pure
  public boolean isPassMethodName() {
    return this.isPassMethodName;
  }
  
  public void setIsPassMethodName(final boolean isPassMethodName) {
    this.isPassMethodName = isPassMethodName;
  }
  
  @Pure
  public Method getCutMethod() {
    return this.cutMethod;
  }
  
  public void setCutMethod(final Method cutMethod) {
    this.cutMethod = cutMethod;
  }
  
  @Pure
  public Method getAspectMethod() {
    return this.aspectMethod;
  }
  
  public void setAspectMethod(final Method aspectMethod) {
    this.aspectMethod = aspectMethod;
  }
}
