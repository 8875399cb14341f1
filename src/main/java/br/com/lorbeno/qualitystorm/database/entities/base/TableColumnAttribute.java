/*
 * Marks a field as a column. ORMReflection matches columns by name and uses dataType to pick the
 * getter prefix, the setter parameter type and the ContentValues conversion.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface TableColumnAttribute {
    String name();
    ORMDataType dataType();
    boolean isId() default false;
    boolean mustSync() default false;
    boolean isNullable() default true;
    Class syncClass() default ORMEntity.class;
}
