/*
 * Stand-in for the host server's API, written from this library's callers; not the real API.
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Relationship {

    enum Lifecycle { EMBEDDED, REFERENCED }

    enum Direction { OUTGOING, INCOMING }

    String type() default "";

    Lifecycle lifecycle() default Lifecycle.REFERENCED;

    Direction direction() default Direction.OUTGOING;
}
