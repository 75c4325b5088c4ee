/*
 * Marker annotation for methods; it has default CLASS retention, so runtime reflection cannot see
 * it.
 */
package jp.torrevia.neptune.accountmanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
public @interface NPCallable {

}
