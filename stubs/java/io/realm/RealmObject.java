/*
 * Stand-in for Realm's database (its native engine does not run on the JVM): the base class of the
 * records that the {@link Realm} stand-in stores.
 */
package io.realm;

public abstract class RealmObject {
}
