/*
 * Accepts a non-null value only if its string form parses as a double, and formats any value as
 * its string form.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import lombok.NonNull;

public class TesteItemInputNumberValidator extends
        TesteItemInputValidator {

    public TesteItemInputNumberValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        if (oValue == null) {
            return false;
        }

        Double strValue = null;
        // Values such as "3.5" or "1e3" parse. A value like "abc" throws NumberFormatException,
        // which is logged and leaves strValue null, so the value is invalid.
        try {
            strValue = Double.parseDouble(oValue.toString());
        } catch (Exception e) {
            QLog.e(TesteItemInputNumberValidator.class, e);
        }

        return strValue != null;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }
}
