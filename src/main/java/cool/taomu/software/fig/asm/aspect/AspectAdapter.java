/*
 * Class visitor that rewrites one cut class as ASM streams it through: constructors are set up for
 * an aspect field, and chosen methods get advice woven in. visitMethod first forwards each method
 * to the next visitor and then wraps the visitor it gets back. Constructors go to
 * MethodInitAdapter when the cut class lacks the field; other methods go to MethodBeforeAdapter or
 * MethodAfterAdapter according to the aspect type. The isFieldAdded flag carries over between
 * visitMethod calls, so the field is declared only once even though every constructor is wrapped.
 */
package cool.taomu.software.fig.asm.aspect;

import java.lang.reflect.Method;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Pure;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.CheckClassAdapter;

@Accessors
@SuppressWarnings("all")
public class AspectAdapter extends CheckClassAdapter {
  private Class<?> aspectClass;
  
  private String newFieldName;
  
  private Class<?> cutClass;
  
  private String aspectMethodName;
  
  private Class<?> aspectMethodReturnType;
  
  private String cutMethodName;
  
  /**
   * A null type leaves every non-constructor method as it is.
   */
  private AspectType type;
  
  private boolean isPassMethodName;
  
  /**
   * When null, every non-constructor method is advised; otherwise methods are matched by name
   * alone, so all overloads of that name are advised.
   */
  private Method cutMethod;
  
  private Method aspectMethod;
  
  /**
   * Per-instance flag, so one AspectAdapter must be used for exactly one pass over one class.
   */
  private boolean isFieldAdded;
  
  /**
   * With this constructor newFieldName and type stay null, so visitMethod returns the next
   * visitor's method visitors unwrapped and methods are copied unchanged.
   */
  public AspectAdapter(final ClassVisitor classVisitor, final boolean isPassMethodName) {
    // The false argument switches off the data-flow check CheckClassAdapter can run on each
    // method.
    super(Opcodes.ASM8, classVisitor, false);
    this.isPassMethodName = isPassMethodName;
  }
  
  public AspectAdapter(final ClassVisitor classVisitor, final Class<?> cutClass, final Method cutMethod, final Class<?> aspectClass, final Method aspectMethod, final String newFieldName, final boolean isPassMethodName, final AspectType type) {
    super(Opcodes.ASM8, classVisitor, false);
    this.cutClass = cutClass;
    this.aspectClass = aspectClass;
    this.newFieldName = newFieldName;
    this.type = type;
    this.isPassMethodName = isPassMethodName;
    this.cutMethod = cutMethod;
    this.aspectMethod = aspectMethod;
  }
  
  @Override
  public AnnotationVisitor visitAnnotation(final String desc, final boolean visible) {
    return null;
  }
  
  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
    MethodVisitor _xblockexpression = null;
    {
      // The method is forwarded first so the output keeps it; if the next visitor returns null,
      // null is returned and the method is dropped.
      final MethodVisitor mv = this.cv.visitMethod(access, name, desc, signature, exceptions);
      MethodVisitor _xifexpression = null;
      if ((mv != null)) {
        MethodVisitor _xblockexpression_1 = null;
        {
          final boolean isInit = name.equals("<init>");
          MethodVisitor _xifexpression_1 = null;
          if (isInit) {
            MethodVisitor _xifexpression_2 = mv;
            if ((this.newFieldName != null)) {
              MethodVisitor _xtrycatchfinallyexpression = null;
              try {
                MethodVisitor _xblockexpression_2 = mv;
                {
                  // Reflection on the loaded cut class decides: if the field is already declared,
                  // as when an earlier pass added it, constructors are passed through without a
                  // wrapper.
                  this.cutClass.getDeclaredField(this.newFieldName);
                }
                _xtrycatchfinallyexpression = _xblockexpression_2;
              } catch (final Throwable _t) {
                if (_t instanceof NoSuchFieldException) {
                  MethodVisitor _xblockexpression_3 = null;
                  {
                    // the aspect field is missing: add it once and initialise it in every constructor
                    if (!this.isFieldAdded) {
                      // Emitted through cv so it lands in the output class: private, typed by the
                      // aspect class, with no constant value.
                      this.cv.visitField(Opcodes.ACC_PRIVATE, this.newFieldName, Type.getDescriptor(this.aspectClass), null, null);
                      this.isFieldAdded = true;
                    }
                    final MethodInitAdapter initAdapter = new MethodInitAdapter(mv, access, name, desc);
                    initAdapter.setAspectClass(this.aspectClass);
                    initAdapter.setCutClass(this.cutClass);
                    initAdapter.setField(this.newFieldName);
                    _xblockexpression_3 = initAdapter;
                  }
                  _xtrycatchfinallyexpression = _xblockexpression_3;
                } else {
                  // Any failure other than a missing field is rethrown unchecked.
                  throw Exceptions.sneakyThrow(_t);
                }
              }
              _xifexpression_2 = _xtrycatchfinallyexpression;
            }
            _xifexpression_1 = _xifexpression_2;
          } else {
            MethodVisitor _xifexpression_3 = mv;
            if ((!name.equals("<init>"))) {
              MethodVisitor _xifexpression_4 = mv;
              if (((this.cutMethod == null) || this.cutMethod.getName().equals(name))) {
                MethodVisitor _xifexpression_5 = mv;
                AspectType _type = this.type;
                if (_type != null) {
                  switch (_type) {
                    case BEFORE:
                      // The same field name is handed on, so the advice reads the field that the
                      // constructor branch adds.
                      _xifexpression_5 = new MethodBeforeAdapter(mv, access, name, desc, this.cutClass, this.cutMethod, this.aspectClass, this.aspectMethod, this.newFieldName, this.isPassMethodName);
                      break;
                    case AFTER:
                      _xifexpression_5 = new MethodAfterAdapter(mv, access, name, desc, this.cutClass, this.cutMethod, this.aspectClass, this.aspectMethod, this.newFieldName, this.isPassMethodName);
                      break;
                    default:
                      break;
                  }
                }
                _xifexpression_4 = _xifexpression_5;
              }
              _xifexpression_3 = _xifexpression_4;
            }
            _xifexpression_1 = _xifexpression_3;
          }
          _xblockexpression_1 = _xifexpression_1;
        }
        _xifexpression = _xblockexpression_1;
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  @Pure
  public Class<?> getAspectClass() {
    return this.aspectClass;
  }
  
  public void setAspectClass(final Class<?> aspectClass) {
    this.aspectClass = aspectClass;
  }
  
  @Pure
  public String getNewFieldName() {
    return this.newFieldName;
  }
  
  public void setNewFieldName(final String newFieldName) {
    this.newFieldName = newFieldName;
  }
  
  @Pure
  public Class<?> getCutClass() {
    return this.cutClass;
  }
  
  public void setCutClass(final Class<?> cutClass) {
    this.cutClass = cutClass;
  }
  
  @Pure
  public String getAspectMethodName() {
    return this.aspectMethodName;
  }
  
  public void setAspectMethodName(final String aspectMethodName) {
    this.aspectMethodName = aspectMethodName;
  }
  
  @Pure
  public Class<?> getAspectMethodReturnType() {
    return this.aspectMethodReturnType;
  }
  
  public void setAspectMethodReturnType(final Class<?> aspectMethodReturnType) {
    this.aspectMethodReturnType = aspectMethodReturnType;
  }
  
  @Pure
  public String getCutMethodName() {
    return this.cutMethodName;
  }
  
  public void setCutMethodName(final String cutMethodName) {
    this.cutMethodName = cutMethodName;
  }
  
  @Pure
  public AspectType getType() {
    return this.type;
  }
  
  public void setType(final AspectType type) {
    this.type = type;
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
