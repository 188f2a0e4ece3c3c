/*
 * Method-level annotation, kept at runtime, naming a target class in value() and a target method
 * in method().
 */
package cool.taomu.software.fig.asm.aspect;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface After {
	
	public Class<?> value();
	
	// AspectUtils matches this value against declared method names with equals. The default "*"
	// finds no method, so AspectAdapter then advises every non-constructor method of the class.
	public String method() default "*";
	
}
