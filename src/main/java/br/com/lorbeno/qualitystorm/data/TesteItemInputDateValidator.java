/*
 * Accepts any non-null value whose string form is non-empty. No date format is checked, so "" is
 * rejected but "xyz" passes, and format returns the value's string form.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import lombok.NonNull;

public class TesteItemInputDateValidator extends
        TesteItemInputValidator {

    public TesteItemInputDateValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        return oValue != null && oValue.toString().length() > 0;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }
}
