/*
 * Adds to a constructor the code this.<field> = new <aspectClass>(), so the aspect instance exists
 * before other injected code reads it. AdviceAdapter runs onMethodEnter after the super
 * constructor call, when this may be used. aspectClass, cutClass and field are set only by
 * setters, so all three must be assigned before the constructor's code is visited.
 */
package cool.taomu.software.fig.asm.aspect;

import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Pure;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

@Accessors
public class MethodInitAdapter extends AdviceAdapter{

	private Class<?> aspectClass;
	private Class<?> cutClass;
	private String field;
	/**
	 * Protected, so only subclasses or classes in this package can create the adapter.
	 */
	protected MethodInitAdapter(final MethodVisitor methodVisitor, final int access, final String name, final String descriptor) {
		super(Opcodes.ASM8, methodVisitor, access, name, descriptor);
	}
	@Override
	public void onMethodEnter() {
		
		this.loadThis();
		// this, then the new uninitialized object duplicated: one copy is consumed by <init>, the
		// other by putField.
		this.newInstance(Type.getType(this.aspectClass));
		this.dup();
		
		// Requires aspectClass to have a no-argument constructor.
		Method method = Method.getMethod("void <init> ()");
		
		this.invokeConstructor(Type.getType(this.aspectClass), method);
		// Stores into the field named by field, declared on cutClass with aspectClass as its type.
		this.putField(Type.getType(this.cutClass), this.field, Type.getType(this.aspectClass));
		
	}

	
	@Pure
	public Class<?> getAspectClass() {
		return this.aspectClass;
	}

	public void setAspectClass(final Class<?> aspectClass) {
		this.aspectClass = aspectClass;
	}
	
	@Pure
	public Class<?> getCutClass() {
		return this.cutClass;
	}

	public void setCutClass(final Class<?> cutClass) {
		this.cutClass = cutClass;
	}
	
	@Pure
	public String getField() {
		return this.field;
	}

	public void setField(final String field) {
		this.field = field;
	}



}
