/*
 * Assembles the bytes of one JVM class through ASM. The constructor picks a plain or tracing
 * visitor, init or createInterface writes the class header, and the add* methods emit fields and
 * methods into that same visitor until endClass finishes it. Method bodies come from ICode
 * callbacks, which receive both this builder and the method's GeneratorAdapter. The invoke*
 * helpers emit into the adapter held in ga, so they only reach the method whose callback is
 * running. Signatures are built as text by createMethod and parsed by ASM's Method.getMethod.
 */
package cool.taomu.software.fig.asm;

import com.google.common.collect.Iterables;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.util.TraceClassVisitor;

/**
 * Builds one class through a single ClassWriter; call init or createInterface first, then add
 * members, then endClass once.
 */
public class BytecodeUtils {

	/**
	 * Receives every visit, directly or through classVisitor, and produces the final bytes in
	 * endClass.
	 */
	private ClassWriter classWriter;
	/**
	 * Either the writer itself or a TraceClassVisitor wrapped around it; all header, field and
	 * method visits go through here, so a debug trace sees them all.
	 */
	private ClassVisitor classVisitor;
	/**
	 * Internal name given to init, used by the generated getters and setters as the owner of their
	 * field instructions; it stays null after createInterface.
	 */
	private String className;
	/**
	 * Adapter of the most recently started method, replaced on each init or addMethod call,
	 * including the accessor methods that addField creates.
	 */
	private GeneratorAdapter ga;
	private boolean isDebug = false;

	public BytecodeUtils() {
		this(false);
	}

	public BytecodeUtils(boolean isDebug) {
		this.isDebug = isDebug;
		// COMPUTE_FRAMES and COMPUTE_MAXS make ASM derive stack map frames and max stack and
		// locals, so callbacks never emit frames or call visitMaxs; frame computation may load
		// classes named in the generated code to find common supertypes.
		this.classWriter = new ClassWriter((ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS));
		if (this.isDebug) {
			// The trace prints a textual listing of the class to standard error while still
			// forwarding each event to the writer.
			PrintWriter printWriter = new PrintWriter(System.err);
			this.classVisitor = new TraceClassVisitor(this.classWriter, printWriter);
		} else {
			this.classVisitor = this.classWriter;
		}
	}

	public byte[] endClass() {
		// visitEnd closes the class, so it must be the last visit this builder makes.
		this.classVisitor.visitEnd();
		byte[] bytes = this.classWriter.toByteArray();
		if (isDebug) {
			try {
				// In debug mode each call writes a new file ./output_<random UUID>.class in the
				// working directory, so repeated builds do not overwrite each other.
				String uuid = UUID.randomUUID().toString();
				String path = String.format("./output_%s.class", uuid);
				File file = new File(path);
				FileUtils.writeByteArrayToFile(file, bytes);
			} catch (final Throwable _t) {
				// A failed write is only printed and the bytes are still returned; any other
				// throwable is rethrown unchecked.
				if (_t instanceof IOException) {
					final IOException e = (IOException) _t;
					e.printStackTrace();
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
		}
		return bytes;
	}

	public BytecodeUtils init(String name, Class<?> superClass, Class<?> superParameterType, String[] interfaces,
			ICode code) {
		this.className = name;
		// Class file version 1.8, public, no generic signature; interfaces are internal names.
		this.classVisitor.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, Type.getInternalName(superClass), interfaces);
		Method m = Method.getMethod("void <init>()");
		if (superParameterType != null) {
			String internalName = Type.getType(superParameterType).getInternalName();
			// E.g. String gives "void <init>(java/lang/String)"; passing true to getMethod keeps
			// the slash name as written instead of prefixing java/lang.
			m = Method.getMethod("void <init>(" + internalName + ")", true);
		}
		GeneratorAdapter ga = new GeneratorAdapter(Opcodes.ACC_PUBLIC, m, null, null, this.classVisitor);
		// this.ga is set too, so the invoke* helpers called inside the callback emit into this
		// constructor.
		this.ga = ga;
		if (code != null) {
			code.coding(this, ga);
		} else {
			// Without a callback the constructor forwards all its arguments to a super constructor
			// of the same descriptor, so superClass must declare one.
			ga.loadThis();
			ga.loadArgs();
			ga.invokeConstructor(Type.getType(superClass), m);
		}
		// The return and endMethod follow the callback, so a constructor callback must call a
		// super constructor itself but must not emit a return.
		ga.returnValue();
		ga.endMethod();
		return this;
	}

	public BytecodeUtils addPublicMethod(String name, Class<?> ret, Class<?>[] params, ICode code) {
		return this.addMethod(name, Opcodes.ACC_PUBLIC, ret, params, code);
	}

	public BytecodeUtils addPrivateMethod(String name, Class<?> ret, Class<?>[] params, ICode code) {
		return this.addMethod(name, Opcodes.ACC_PRIVATE, ret, params, code);
	}

	public BytecodeUtils addProtectedMethod(String name, Class<?> ret, Class<?>[] params, ICode code) {
		return this.addMethod(name, Opcodes.ACC_PROTECTED, ret, params, code);
	}

	public BytecodeUtils addPublicField(String name, Class<?> type) {
		return this.addField(name, Opcodes.ACC_PUBLIC, type, null, false);
	}

	public BytecodeUtils addPrivateField(String name, Class<?> type) {
		return this.addField(name, Opcodes.ACC_PRIVATE, type, null, true);
	}

	public BytecodeUtils addProtectedField(String name, Class<?> type, boolean isGetSet) {
		return this.addField(name, Opcodes.ACC_PROTECTED, type, null, isGetSet);
	}

	public BytecodeUtils addField(String name, int access, Class<?> type, Object value, boolean isGetSet) {
		// A non-null value is written as the field's constant value, as createSerialVersionUID
		// does for a static final long.
		this.classVisitor.visitField(access, name, Type.getType(type).getDescriptor(), null, value).visitEnd();
		if (isGetSet) {
			// Accessor names append the field name unchanged, so a field "count" gets setcount and
			// getcount; the setter stores its one argument into this object's field.
			ICode setter = (bytecodeUtils, adapter) -> {
				adapter.loadThis();
				adapter.loadArg(0);
				// className is read when this lambda runs, which is during addPublicMethod just
				// below, so init must already have set it.
				adapter.putField(Type.getObjectType(this.className), name, Type.getType(type));
			};
			this.addPublicMethod("set" + name, void.class, new Class<?>[] { type }, setter);
			ICode getter = (bytecodeUtils, adapter) -> {
				adapter.loadThis();
				// The field value is left on the stack for the return that addMethod emits; null
				// params make the getter take no arguments.
				adapter.getField(Type.getObjectType(this.className), name, Type.getType(type));
			};
			this.addPublicMethod("get" + name, type, null, getter);
		}
		return this;
	}

	public BytecodeUtils addMethod(String name, int access, Class<?> ret, Class<?>[] params, ICode code) {
		Method m = this.createMethod(name, ret, params);
		GeneratorAdapter adapter = new GeneratorAdapter(access, m, null, null, classVisitor);

		// Replacing ga before the callback lets invoke* calls inside it target this method.
		this.ga = adapter;
		if (code != null) {
			code.coding(this, this.ga);
		}
		// returnValue emits the return opcode that matches ret, so for a non-void method the
		// callback must leave one value of that type on the stack.
		this.ga.returnValue();
		this.ga.endMethod();
		return this;
	}

	// Builds a method from a "ret name (params)" string with slash-separated parameter class names.
	protected Method createMethod(String name, Class<?> ret, Class<?>[] params) {
		Vector<String> parts = new Vector<String>();
		parts.add(ret.getTypeName());
		parts.add(name);
		parts.add("(");
		if (params != null) {
			Vector<String> paramNames = new Vector<String>();
			
			for (Class<?> param : params) {
				Type type = Type.getType(param);
    			// Parameter names are put in slash form, e.g. java.lang.String becomes
    			// java/lang/String; several are comma-joined into one token below.
    			paramNames.add(type.getClassName().replace(".", "/"));
			}
			
			if (paramNames.size() > 1) {
				parts.add(IterableExtensions.join(paramNames, ","));
			} else {
				Iterables.addAll(parts, paramNames);
			}
		}
		parts.add(")");
		// Example: name "put", ret int, params {String, long} gives "int put (
		// java/lang/String,long )", which getMethod with true parses into descriptor
		// (Ljava/lang/String;J)I.
		String methodString = IterableExtensions.join(parts, " ");
		return Method.getMethod(methodString, true);
	}

	public BytecodeUtils invokeVirtual(String className, String name, Class<?> ret, Class<?>[] params) {
		// The String overloads accept dotted or slash class names. Each helper emits into ga, so
		// call it inside an ICode callback with the receiver and arguments already on the stack.
		ga.invokeVirtual(Type.getObjectType(className.replace(".", "/")), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeVirtual(Class<?> clazz, String name, Class<?> ret, Class<?>[] params) {
		ga.invokeVirtual(Type.getType(clazz), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeInterface(String className, String name, Class<?> ret, Class<?>[] params) {
		ga.invokeInterface(Type.getObjectType(className.replace(".", "/")), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeInterface(Class<?> clazz, String name, Class<?> ret, Class<?>[] params) {
		ga.invokeInterface(Type.getType(clazz), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeStatic(String className, String name, Class<?> ret, Class<?>[] params) {
		ga.invokeStatic(Type.getObjectType(className.replace(".", "/")), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeStatic(Class<?> clazz, String name, Class<?> ret, Class<?>[] params) {
		ga.invokeStatic(Type.getType(clazz), this.createMethod(name, ret, params));
		return this;
	}

	public BytecodeUtils invokeDynamic(Class<?> clazz, Class<?> ret, Class<?>[] params) {
		// The bootstrap must be a static method named bootstrap on clazz taking (Lookup, String,
		// MethodType) and returning CallSite.
		MethodType mt = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
				MethodType.class);
		String internalName = Type.getInternalName(clazz);
		String methodDescriptor = mt.toMethodDescriptorString();
		Handle bootstrap = new Handle(Opcodes.H_INVOKESTATIC, internalName, "bootstrap", methodDescriptor, false);
		// The call site is always named async_call, takes its descriptor from ret and params, and
		// gets no static bootstrap arguments.
		Method m = this.createMethod("async_call", ret, params);
		ga.invokeDynamic(m.getName(), m.getDescriptor(), bootstrap, new Object[] {});
		return this;
	}

	public BytecodeUtils createInterface(String name, String[] interfaces) {
		// Interfaces get Object as superclass, as the class format requires.
		int access = Opcodes.ACC_PUBLIC + Opcodes.ACC_ABSTRACT + Opcodes.ACC_INTERFACE;
		classVisitor.visit(Opcodes.V1_8, access, name, null, "java/lang/Object", interfaces);
		return this;
	}

	public BytecodeUtils createSerialVersionUID() {
		// Private static final long with constant value 1 and no accessors.
		return this.addField("serialVersionUID", (Opcodes.ACC_PRIVATE + Opcodes.ACC_STATIC + Opcodes.ACC_FINAL), long.class,
				Long.valueOf(1), false);
	}

	@FunctionalInterface
	public static interface ICode {
		/**
		 * Called while the method is open, before the builder appends the return instruction and
		 * closes the method.
		 */
		void coding(BytecodeUtils bytecodeUtils, GeneratorAdapter adapter);
	}
}
