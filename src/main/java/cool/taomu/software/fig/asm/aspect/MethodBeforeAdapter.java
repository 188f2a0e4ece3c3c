/*
 * Injects bytecode at the start of a method that reads an aspect instance from a field of the cut
 * class and calls the aspect method on it. In one mode it passes the method's name and an Object[]
 * holding every parameter, with primitives boxed. In the other it passes the method's own
 * arguments unchanged, but only where the cut and aspect methods declare identical parameter
 * types. The fields must be set, by constructor or setters, before ASM visits the method body.
 */
package cool.taomu.software.fig.asm.aspect;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;

@Accessors 
public class MethodBeforeAdapter extends AdviceAdapter {
	
	private Class<?> aspectClass;
	/**
	 * Name of the field on cutClass that holds the aspect instance; read with getField in
	 * visitCodeBefore.
	 */
	private String aspectFieldName;
	private Class<?> cutClass;
	private boolean isPassMethodName;
	/**
	 * Chooses the argument shape: true sends the method name plus an Object[] of arguments, false
	 * forwards arguments as declared by cutMethod.
	 */
	private Method cutMethod;
	private Method aspectMethod;
	
	/**
	 * Sets only the mode flag; cutClass, aspectClass, aspectFieldName and aspectMethod are
	 * dereferenced in visitCodeBefore, so they must be supplied through the setters first.
	 */
	public MethodBeforeAdapter(MethodVisitor methodVisitor, int access, String name, String descriptor,final boolean isPassMethodName) {
		super(Opcodes.ASM8, methodVisitor, access, name, descriptor);
		this.isPassMethodName = isPassMethodName;
	}
	public MethodBeforeAdapter(MethodVisitor methodVisitor, int access, String name, String descriptor,final Class<?> cutClass,final Method cutMethod, final Class<?> aspectClass, final Method aspectMethod, final String aspectFieldName, final boolean isPassMethodName) {
		super(Opcodes.ASM8, methodVisitor, access, name, descriptor);
		this.cutClass = cutClass;
		this.aspectClass = aspectClass;
		this.aspectFieldName = aspectFieldName;
		this.isPassMethodName = isPassMethodName;
		this.cutMethod = cutMethod;
		this.aspectMethod = aspectMethod;
	}
	
	/**
	* 具体封装类型
	* @param type 类型描述符
	* @param i 局部变量索引
	*/
	private void boxLocal(final String type,int i){
		// Picks the load opcode by descriptor width (ILOAD for Z, C, B, S and I; FLOAD, LLOAD,
		// DLOAD otherwise) and then calls the wrapper's valueOf, so exactly one reference is left
		// on the stack for AASTORE.
		if ("Z".equals(type)) {
			this.mv.visitVarInsn(Opcodes.ILOAD, i);
			this.invokeStatic(Type.getType(Boolean.class), org.objectweb.asm.commons.Method.getMethod("Boolean valueOf(boolean)"));
		}else {
			if ("C".equals(type)) {
				this.mv.visitVarInsn(Opcodes.ILOAD, i);
				this.invokeStatic(Type.getType(Character.class), org.objectweb.asm.commons.Method.getMethod("Character valueOf(char)"));
			} else {
				if ("B".equals(type)) {
					this.mv.visitVarInsn(Opcodes.ILOAD, i);
					this.invokeStatic(Type.getType(Byte.class), org.objectweb.asm.commons.Method.getMethod("Byte valueOf(byte)"));
				} else {
					if ("S".equals(type)) {
						this.mv.visitVarInsn(Opcodes.ILOAD, i);
						this.invokeStatic(Type.getType(Short.class), org.objectweb.asm.commons.Method.getMethod("Short valueOf(short)"));
					} else {
						if ("I".equals(type)) {
							this.mv.visitVarInsn(Opcodes.ILOAD, i);
							this.invokeStatic(Type.getType(Integer.class), org.objectweb.asm.commons.Method.getMethod("Integer valueOf(int)"));
						} else {
							if ("F".equals(type)) {
								this.mv.visitVarInsn(Opcodes.FLOAD, i);
								this.invokeStatic(Type.getType(Float.class), org.objectweb.asm.commons.Method.getMethod("Float valueOf(float)"));
							} else {
								if ("J".equals(type)) {
									this.mv.visitVarInsn(Opcodes.LLOAD, i);
									this.mv.visitMethodInsn(Opcodes.INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false);
								} else {
									if ("D".equals(type)) {
										this.mv.visitVarInsn(Opcodes.DLOAD, i);
										this.invokeStatic(Type.getType(Double.class), org.objectweb.asm.commons.Method.getMethod("Double valueOf(double)"));
									} else {
										// Object and array descriptors are already references, so
										// they are stored in the Object[] without boxing.
										this.mv.visitVarInsn(Opcodes.ALOAD, i);
									}
								}
							}
						}
					}
				}
			}
		}
	} 
	
	/**
	 * Splits a method descriptor into type tokens in order, with the return type last, e.g.
	 * "(IJLjava/lang/String;)V" gives [I, J, Ljava/lang/String;, V].
	 */
	private ArrayList<String> getDesc(final String desc) {
		Perl5Util perl5 = new Perl5Util();
		PatternMatcherInput input = new PatternMatcherInput(desc);
		ArrayList<String> list = new ArrayList<String>();
		// No alternative matches "(" or ")", so the scan skips them; an object type alternative
		// consumes up to its ";" so letters inside class names are not read as primitives.
		while (perl5.match("/(L.*?;|\\[{0,2}L.*?;|[ZCBSIFJDV]|\\[{0,2}[ZCBSIFJD]{1})/", input)) {
			list.add(perl5.getMatch().toString());
		}
		return list;
	}
	 
	
	@Override
	protected void onMethodEnter() {
		// AdviceAdapter calls this at the start of the body, and for constructors only after the
		// superclass or this() constructor call.
		this.visitCodeBefore();
	}

	public void visitCodeBefore() {
		
		// this and the aspect field value stay beneath the arguments as the receiver of the final
		// invokeVirtual.
		this.loadThis();
		this.getField(Type.getType(this.cutClass), this.aspectFieldName, Type.getType(this.aspectClass));
		
		if(this.isPassMethodName) {
			
			this.push(this.getName());
			
			ArrayList<String> descList = this.getDesc(this.methodDesc);
			 
			// Subtracts the return type token, giving the parameter count: the example above
			// yields 3.
			final int descCount = descList.size() -1;
			if(descCount > 0) {
				this.push(descCount);
				this.newArray(Type.getType(Object.class));
				// Slot 0 holds this; a long or double parameter takes two slots.
				int slot = 1;
				//循环设置
				for(int i = 0; i < descCount; i ++) {
					// Stack goes array, array, index, value; AASTORE consumes the top three and
					// leaves the array for the next pass.
					this.dup();//复制顶部的数组对象引用
					this.push(i);
					this.boxLocal(descList.get(i), slot);
					slot += Type.getType(descList.get(i)).getSize();
					this.visitInsn(Opcodes.AASTORE); // 将元素存入数组
				}
				
			}else{
				// A method with no parameters passes null instead of an empty array.
				this.visitInsn(Opcodes.ACONST_NULL);
			}
			
			
		}else {
			Class<?>[] cutMethodParameters = cutMethod.getParameterTypes();
			Class<?>[] aspectMethodParameters = aspectMethod.getParameterTypes();

			int cutParamCount = cutMethodParameters.length;
			int aspectParamCount = aspectMethodParameters.length;
			// When the counts differ, nothing is pushed between the receiver and the call.
			boolean sameCount = cutParamCount == aspectParamCount;
			if(sameCount) {
				Procedures.Procedure2<Class<?>, Integer> parameterCheck = new Procedures.Procedure2<Class<?>, Integer>() {
					@Override
					public void apply(final Class<?> p, final Integer i) {
						try {
							Class<?> aspectPType = aspectMethodParameters[i];
							boolean sameType = p.equals(aspectPType);
							if(sameType) {
								// loadArg computes the local slot from the argument types,
								// skipping this and widening for long and double.
								loadArg(i);
							}else {
								throw new Exception("需要增加类型转换的代码");
							}
							
						}catch(Throwable e) {
							// sneakyThrow rethrows the checked exception unchanged, so a type
							// mismatch aborts the bytecode generation.
							throw Exceptions.sneakyThrow(e);
						}
					}
				};
				
				// This forEach overload passes each element together with its zero-based index,
				// matching argument i to aspect parameter i.
				IterableExtensions.forEach((List<? extends Class<?>>)Conversions.doWrapArray(this.cutMethod.getParameterTypes()), parameterCheck);
			}
			
			
		}
		
		// The call descriptor comes from aspectMethod, so the values pushed above must match its
		// parameter list, for example (String, Object[]) in name mode.
		this.invokeVirtual(Type.getType(this.aspectClass), org.objectweb.asm.commons.Method.getMethod(this.aspectMethod));
	}
	
	@Pure
	public Class<?> getAspectClass() {
		return this.aspectClass;
	}

	/**
	 * Setters exist for the one-flag constructor; they take effect only if called before
	 * onMethodEnter runs.
	 */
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
