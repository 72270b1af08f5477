/*
 * Type-use annotation carrying a from and to bound, recorded in class files but not visible
 * through reflection at run time.
 */
package prideria.foxantivpn.shared.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE_USE)
public @interface Range {
    long from();

    long to();
}
