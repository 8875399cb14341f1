/*
 * Validates free text by checking its string length against the minimum and maximum lengths
 * configured on the item's result type. Without a result type, any non-null value passes.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;

import lombok.NonNull;

public class TesteItemInputTextValidator extends
        TesteItemInputValidator {

    public TesteItemInputTextValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        if (oValue == null) {
            return false;
        }

        int min = 0;
        int max = Integer.MAX_VALUE;

        TipoResultado tipoResultado = testeItem.tipoResultado();
        if (tipoResultado != null) {
            Integer minLength = tipoResultado.getMinLength();
            // A null, zero or negative bound means no limit. For example, minLength 3 with
            // maxLength 0 accepts "abc" and anything longer but rejects "ab".
            min = minLength != null && minLength > 0 ? minLength : 0;

            Integer maxLength = tipoResultado.getMaxLength();
            max = maxLength != null && maxLength > 0 ? maxLength : Integer.MAX_VALUE;
        }

        int length = oValue.toString().length();


        // Both bounds are inclusive, so a maxLength of 5 accepts a 5-character string.
        return length >= min && length <= max;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }
}
