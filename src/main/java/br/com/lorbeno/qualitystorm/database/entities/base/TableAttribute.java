/*
 * Class-level annotation naming an entity's table; runtime retention lets
 * ORMReflection.getTableName read it by reflection.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface TableAttribute {
    String name();
}
