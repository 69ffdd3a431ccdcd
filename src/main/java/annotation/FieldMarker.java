package annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker on a parameter; carries no data.
 */
@Target(ElementType.PARAMETER)
public @interface FieldMarker {
}
