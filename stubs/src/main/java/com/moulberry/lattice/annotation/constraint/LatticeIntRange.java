package com.moulberry.lattice.annotation.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for Lattice's int range: the widget's range, and the clamps that a set value is kept within. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LatticeIntRange {
    int min();

    int max();

    int clampMin() default Integer.MIN_VALUE;

    int clampMax() default Integer.MAX_VALUE;
}
