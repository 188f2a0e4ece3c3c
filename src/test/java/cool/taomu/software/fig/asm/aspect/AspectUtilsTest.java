/*
 * Checks aspect weaving. build scans an @Aspect class and gives woven classes keyed by target
 * name, and aspect weaves one advice method into one cut method, optionally on top of earlier
 * bytes. The advice records its calls in the shared static calls list, which each test clears
 * first. Logger uses the form that takes the method name and an argument array. Direct's methods
 * take the cut method's parameters directly, and wrong has a long where join has an int.
 */
package cool.taomu.software.fig.asm.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cool.taomu.software.fig.classloader.FigClassLoaderManage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AspectUtilsTest {
	// Each entry: the aspect instance, then what the advice received.
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	public static class Target {
		public String mix(long j, double d, boolean z, char c, byte b, short s, int i, float f, String t) {
			return "m";
		}

		public String none() {
			return "n";
		}
	}

	@Aspect
	public static class Logger {
		@Before(value = Target.class, method = "mix")
		public void before(String name, Object[] args) {
			calls.add(new Object[] { this, name, args });
		}

		@Before(value = Target.class, method = "none")
		public void beforeNone(String name, Object[] args) {
			calls.add(new Object[] { this, name, args });
		}

		/**
		 * No method is named, so this after advice is expected to cover both mix and none.
		 */
		@After(value = Target.class)
		public Object after(String name, Object value) {
			calls.add(new Object[] { this, name, value });
			return value + "!";
		}
	}

	public static class Calc {
		public Calc() {
		}

		public Calc(String s) {
		}

		public String join(String a, int b) {
			return a + b;
		}
	}

	public static class Direct {
		public void pre(String a, int b) {
			calls.add(new Object[] { this, a, b });
		}

		public String post(String value) {
			return value + "?";
		}

		public void wrong(String a, long b) {
		}
	}

	@Test
	public void buildWeavesBeforeAndAfterAdvice() throws Exception {
		calls.clear();
		Class<?> woven = new AspectUtils().build(Logger.class).get(Target.class.getName());
		Object target = woven.getConstructor().newInstance();
		Method mix = woven.getMethod("mix", long.class, double.class, boolean.class, char.class, byte.class, short.class,
				int.class, float.class, String.class);
		// mix has one parameter of each primitive kind plus a String, so each one is boxed into
		// the array. The long and double take two slots each, and the later elements must still
		// line up.
		assertEquals("m!", mix.invoke(target, 5L, 1.5, false, 'c', (byte) 2, (short) 3, 4, 2.5f, "t"));
		assertEquals("n!", woven.getMethod("none").invoke(target));

		assertEquals(4, calls.size());
		// The same aspect instance receives every call.
		Object aspect = calls.get(0)[0];
		assertEquals("mix", calls.get(0)[1]);
		assertArrayEquals(new Object[] { 5L, 1.5, false, 'c', (byte) 2, (short) 3, 4, 2.5f, "t" }, (Object[]) calls.get(0)[2]);
		assertArrayEquals(new Object[] { aspect, "mix", "m" }, calls.get(1));
		// none has no parameters, so its before advice gets null rather than an empty array.
		assertArrayEquals(new Object[] { aspect, "none", null }, calls.get(2));
		assertArrayEquals(new Object[] { aspect, "none", "n" }, calls.get(3));
	}

	@Test
	public void classWithoutAspectGivesNoWovenClass() {
		// Target has no @Aspect, so build gives an empty result.
		assertTrue(new AspectUtils().build(Target.class).isEmpty());
	}

	@Test
	public void aspectWeavesOneAdviceAtATime() throws Exception {
		calls.clear();
		AspectUtils utils = new AspectUtils();
		Method join = Calc.class.getMethod("join", String.class, int.class);
		// With BEFORE and the name flag false, join's (String, int) arguments go straight to pre
		// because the types match one for one.
		byte[] before = utils.aspect(Calc.class, join, null, Direct.class, Direct.class.getMethod("pre", String.class, int.class),
				"direct", AspectType.BEFORE, false);
		// Passing the earlier bytes stacks the AFTER advice on the BEFORE one: post receives
		// join's "a1" and returns "a1?".
		byte[] both = utils.aspect(Calc.class, join, before, Direct.class, Direct.class.getMethod("post", String.class),
				"direct", AspectType.AFTER, false);
		FigClassLoaderManage manage = new FigClassLoaderManage();
		manage.register(Calc.class.getName(), both);
		Class<?> woven = manage.getClassLoader(Calc.class.getName()).loadClass(Calc.class.getName());
		assertEquals("a1?", woven.getMethod("join", String.class, int.class).invoke(woven.getConstructor().newInstance(), "a", 1));
		// post records nothing, so the only entry is pre's.
		assertEquals(1, calls.size());
		assertEquals("a", calls.get(0)[1]);
		assertEquals(1, calls.get(0)[2]);
	}

	@Test
	public void adviceOfAnotherParameterTypeFailsAtWeaveTime() throws Exception {
		try {
			// long differs from int, so weaving throws with the adapter's message before any class
			// is loaded.
			new AspectUtils().aspect(Calc.class, Calc.class.getMethod("join", String.class, int.class), null, Direct.class,
					Direct.class.getMethod("wrong", String.class, long.class), "direct", AspectType.BEFORE, false);
			fail();
		} catch (Exception e) {
			assertEquals("需要增加类型转换的代码", e.getMessage());
		}
	}
}
