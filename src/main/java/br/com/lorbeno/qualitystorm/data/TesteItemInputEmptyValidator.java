/*
 * Rejects every value, because isValidValue returns false for any input. format still converts an
 * object to its string form.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import lombok.NonNull;

public class TesteItemInputEmptyValidator extends
        TesteItemInputValidator {

    public TesteItemInputEmptyValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        return false;
    }
}
