// Stand-in for ActiveAndroid's @Column (not served by any registry): marks a Model field as a table column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A persisted field. The column gets NOT NULL when notNull is set, and UNIQUE with the given
 * ON CONFLICT clause when unique is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * SQLite conflict resolution for the UNIQUE constraint.
     */
    enum ConflictAction {
        ABORT,
        IGNORE
    }

    /**
     * Column name; the field name when empty.
     */
    String name() default "";

    boolean notNull() default false;

    boolean unique() default false;

    ConflictAction onUniqueConflict() default ConflictAction.ABORT;
}
