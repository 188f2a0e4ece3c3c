/*
 * Checks that classes generated by BytecodeUtils load through FigClassLoaderManage and behave as
 * built. The tests cover fields with accessors, serialVersionUID, methods at each access level,
 * super constructor calls, static, interface and invokedynamic calls, interfaces, the debug
 * listing and file copy, and reloading a name. Each test builds the bytes, registers them under
 * the dotted name and loads them with a fresh loader from the shared manage. Base and Boot are
 * helpers that the generated code calls into.
 */
package cool.taomu.software.fig.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class BytecodeUtilsTest {
	private final FigClassLoaderManage manage = new FigClassLoaderManage();

	/**
	 * The slash name given to init must match this dotted name, because the loader defines the
	 * registered bytes only when the requested name equals the registered one.
	 */
	private Class<?> load(String name, byte[] bytes) throws Exception {
		manage.register(name, bytes);
		return manage.getClassLoader(name).loadClass(name);
	}

	public static class Base {
		public final String value;

		public Base(String value) {
			this.value = value;
		}
	}

	public static class Boot {
		/**
		 * Bootstrap for the invokedynamic site in run: it binds the site permanently to shout at
		 * the call site's type, so the dynamic call appends "!".
		 */
		public static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) throws Exception {
			return new ConstantCallSite(lookup.findStatic(Boot.class, "shout", type));
		}

		public static String shout(String s) {
			return s + "!";
		}
	}

	@Test
	public void classWithFieldsAndMethodsLoadsAndRuns() throws Exception {
		// The test expects public setage/getage and settag/gettag accessors, direct access to the
		// public name field, and a static serialVersionUID of 1L.
		byte[] bytes = new BytecodeUtils().init("p/Name", Object.class, null, new String[] { "java/io/Serializable" }, null)
				.addPrivateField("age", int.class).addPublicField("name", String.class)
				.addProtectedField("tag", String.class, true).createSerialVersionUID()
				.addPublicMethod("upper", String.class, new Class<?>[] { String.class }, (b, a) -> {
					a.loadArg(0);
					b.invokeVirtual(String.class, "toUpperCase", String.class, null);
				}).addPrivateMethod("len", int.class, new Class<?>[] { String.class }, (b, a) -> {
					a.loadArg(0);
					b.invokeVirtual("java.lang.String", "length", int.class, null);
				}).addProtectedMethod("sum", int.class, new Class<?>[] { int.class, int.class }, (b, a) -> {
					// loadArgs pushes both ints and IADD leaves their sum as the result: sum(2, 3)
					// gives 5.
					a.loadArgs();
					a.math(Opcodes.IADD, Type.INT_TYPE);
				}).endClass();
		Class<?> c = load("p.Name", bytes);
		Object o = c.getConstructor().newInstance();
		assertTrue(o instanceof Serializable);
		c.getMethod("setage", int.class).invoke(o, 42);
		assertEquals(42, c.getMethod("getage").invoke(o));
		c.getMethod("settag", String.class).invoke(o, "t");
		assertEquals("t", c.getMethod("gettag").invoke(o));
		c.getField("name").set(o, "n");
		assertEquals("n", c.getField("name").get(o));
		Field uid = c.getDeclaredField("serialVersionUID");
		uid.setAccessible(true);
		assertEquals(1L, uid.get(null));
		assertEquals("AB", c.getMethod("upper", String.class).invoke(o, "ab"));
		// len and sum are not public, so getDeclaredMethod and setAccessible are needed to call
		// them.
		Method len = c.getDeclaredMethod("len", String.class);
		len.setAccessible(true);
		assertEquals(3, len.invoke(o, "abc"));
		Method sum = c.getDeclaredMethod("sum", int.class, int.class);
		sum.setAccessible(true);
		assertEquals(5, sum.invoke(o, 2, 3));
	}

	@Test
	public void superConstructorGetsTheArgument() throws Exception {
		// With String.class and no body, the test expects a String constructor that passes its
		// argument on to Base(String).
		byte[] bytes = new BytecodeUtils().init("p/Sub", Base.class, String.class, null, null).endClass();
		Object o = load("p.Sub", bytes).getConstructor(String.class).newInstance("x");
		assertEquals("x", ((Base) o).value);
		// When a body is given it must call the super constructor itself, here with the uppercased
		// argument, so value becomes "X".
		bytes = new BytecodeUtils().init("p/Upper", Base.class, String.class, null, (b, a) -> {
			a.loadThis();
			a.loadArg(0);
			b.invokeVirtual(String.class, "toUpperCase", String.class, null);
			a.invokeConstructor(Type.getType(Base.class), org.objectweb.asm.commons.Method.getMethod("void <init>(String)"));
		}).endClass();
		o = load("p.Upper", bytes).getConstructor(String.class).newInstance("x");
		assertEquals("X", ((Base) o).value);
	}

	@Test
	public void staticInterfaceAndDynamicCalls() throws Exception {
		byte[] bytes = new BytecodeUtils().init("p/Calls", Object.class, null, null, null)
				.addPublicMethod("run", String.class, new Class<?>[] { String.class }, (b, a) -> {
					a.loadArg(0);
					// Trace for "012": parseInt gives 12, valueOf gives "12", and the dynamic call
					// to shout gives "12!".
					b.invokeStatic(Integer.class, "parseInt", int.class, new Class<?>[] { String.class });
					b.invokeStatic("java.lang.String", "valueOf", String.class, new Class<?>[] { int.class });
					b.invokeDynamic(Boot.class, String.class, new Class<?>[] { String.class });
				}).addPublicMethod("count", int.class, new Class<?>[] { CharSequence.class }, (b, a) -> {
					a.loadArg(0);
					b.invokeInterface(CharSequence.class, "length", int.class, null);
					a.loadArg(0);
					a.push(0);
					b.invokeInterface("java.lang.CharSequence", "charAt", char.class, new Class<?>[] { int.class });
					// For "ab", length 2 plus charAt(0), which is 'a' (97), gives 99, the same as
					// 2 + 'a'.
					a.math(Opcodes.IADD, Type.INT_TYPE);
				}).endClass();
		Class<?> c = load("p.Calls", bytes);
		Object o = c.getConstructor().newInstance();
		assertEquals("12!", c.getMethod("run", String.class).invoke(o, "012"));
		assertEquals(2 + 'a', c.getMethod("count", CharSequence.class).invoke(o, "ab"));
	}

	@Test
	public void interfaceExtendsItsInterfaces() throws Exception {
		Class<?> c = load("p.I", new BytecodeUtils().createInterface("p/I", new String[] { "java/io/Serializable" }).endClass());
		assertTrue(c.isInterface());
		assertTrue(Serializable.class.isAssignableFrom(c));
	}

	@Test
	public void debugPrintsListingAndWritesCopy() throws Exception {
		// System.err is swapped to capture the debug listing, and the finally block restores it
		// even if building fails.
		PrintStream err = System.err;
		ByteArrayOutputStream listing = new ByteArrayOutputStream();
		System.setErr(new PrintStream(listing, true));
		byte[] bytes;
		try {
			bytes = new BytecodeUtils(true).init("p/Debug", Object.class, null, null, null).endClass();
		} finally {
			System.setErr(err);
		}
		assertTrue(listing.toString().contains("class p/Debug"));
		// Debug mode is expected to write one output_*.class file into the working directory with
		// the same bytes that endClass returned; the test deletes it afterwards.
		File[] copies = new File(".").listFiles((dir, name) -> name.matches("output_.*\\.class"));
		assertEquals(1, copies.length);
		assertArrayEquals(bytes, Files.readAllBytes(copies[0].toPath()));
		copies[0].delete();
	}

	@Test
	public void registeringANameAgainLoadsTheNewVersion() throws Exception {
		// Each pass registers new bytes under p.Again. register replaces the map entry and
		// getClassLoader makes a new loader, so the second pass defines and sees "two", not the
		// class from the first pass.
		for (String value : new String[] { "one", "two" }) {
			byte[] bytes = new BytecodeUtils().init("p/Again", Object.class, null, null, null)
					.addPublicMethod("value", String.class, null, (b, a) -> a.push(value)).endClass();
			Class<?> c = load("p.Again", bytes);
			assertEquals(value, c.getMethod("value").invoke(c.getConstructor().newInstance()));
		}
	}
}
