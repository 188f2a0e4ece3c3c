/*
 * Builds a Person class at run time, loads it through a FigClassLoaderManage loader and calls its
 * generated setname, getname and greeting by reflection. It then weaves Logger's advice into
 * Target and calls greet on the woven class.
 */
package demo;

import cool.taomu.software.fig.asm.BytecodeUtils;
import cool.taomu.software.fig.asm.aspect.AspectUtils;
import cool.taomu.software.fig.classloader.FigClassLoaderManage;

public class Example {
	public static void main(String[] args) throws Exception {
		// demo.Person: a private field name with setname/getname, and greeting() = "hello " + getname().
		byte[] bytes = new BytecodeUtils().init("demo/Person", Object.class, null, null, null)
				.addPrivateField("name", String.class)
				.addPublicMethod("greeting", String.class, null, (utils, adapter) -> {
					adapter.push("hello ");
					adapter.loadThis();
					// The stack holds "hello " under this, and getname replaces this with the
					// stored name.
					utils.invokeVirtual("demo.Person", "getname", String.class, null);
					// concat uses the lower "hello " as its receiver and the name as its argument,
					// so after setname("alice") greeting gives "hello alice".
					utils.invokeVirtual(String.class, "concat", String.class, new Class<?>[] { String.class });
				}).endClass();
		FigClassLoaderManage manage = new FigClassLoaderManage();
		manage.register("demo.Person", bytes);
		Class<?> person = manage.getClassLoader("demo.Person").loadClass("demo.Person");
		Object p = person.getConstructor().newInstance();
		person.getMethod("setname", String.class).invoke(p, "alice");
		System.out.println("getname() returned " + person.getMethod("getname").invoke(p));
		System.out.println("greeting() returned " + person.getMethod("greeting").invoke(p));

		// Weaves Logger's advice into demo.Target; the woven class listing goes to stderr.
		Class<?> target = new AspectUtils().build(Logger.class).get("demo.Target");
		Object t = target.getConstructor().newInstance();
		// greet("bob", 3) gives "hi bob x3", and the after advice's returned value is expected to
		// replace it, printing "hi bob x3!".
		System.out.println("greet returned " + target.getMethod("greet", String.class, int.class).invoke(t, "bob", 3));
	}
}
