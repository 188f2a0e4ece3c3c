/*
 * A plain class whose greet method Example weaves advice into; greet("bob", 3) gives "hi bob x3".
 */
package demo;

public class Target {
	public String greet(String who, int n) {
		return "hi " + who + " x" + n;
	}
}
