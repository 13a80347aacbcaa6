/*
 * Stand-in for Realm's database (its native engine does not run on the JVM): marks the field that
 * the {@link io.realm.Realm} stand-in keys stored records by.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
