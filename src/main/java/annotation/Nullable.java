package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a parameter that may be null; carries no data.
 */
@Target(ElementType.PARAMETER)
public @interface Nullable {
}
