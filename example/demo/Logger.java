/*
 * Advice for Target.greet: before prints the method name and the boxed arguments, and after prints
 * the result and returns it with "!" appended, which becomes what the woven greet returns.
 */
package demo;

import java.util.Arrays;

import cool.taomu.software.fig.asm.aspect.After;
import cool.taomu.software.fig.asm.aspect.Aspect;
import cool.taomu.software.fig.asm.aspect.Before;

@Aspect
public class Logger {
	@Before(value = Target.class, method = "greet")
	public void before(String name, Object[] args) {
		System.out.println("before " + name + " got " + Arrays.toString(args));
	}

	@After(value = Target.class, method = "greet")
	public Object after(String name, Object value) {
		System.out.println("after " + name + " got " + value);
		return value + "!";
	}
}
