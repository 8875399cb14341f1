/*
 * Accepts any non-null value whose string form is non-empty, and formats it as that string.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import lombok.NonNull;

public class TesteItemInputSignatureValidator extends
        TesteItemInputValidator {

    public TesteItemInputSignatureValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        if (oValue == null) {
            return false;
        }

        return !oValue.toString().isEmpty();
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }
}
