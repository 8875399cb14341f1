/*
 * Class-level annotation listing the TracedModel.ModelId values tied to a table, kept at runtime
 * so reflection can read it.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface TraceableTable {
    TracedModel.ModelId[] models();
}
