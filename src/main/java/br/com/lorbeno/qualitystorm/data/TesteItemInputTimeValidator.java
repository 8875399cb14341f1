/*
 * Accepts a time either as a plain number or as an ISO time string that
 * DateUtils.secondsFromIsoTime can convert. format returns a Float for numeric strings and
 * otherwise returns the result of that conversion.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import lombok.NonNull;

public class TesteItemInputTimeValidator extends
        TesteItemInputValidator {

    public TesteItemInputTimeValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        if (oValue == null) {
            return false;
        }

        String strValue = oValue.toString();
        try {
            // The numeric parse is tried first, so "90" is taken as a number. The ISO conversion
            // runs only when the numeric parse fails, and its non-null result decides validity.
            Float.parseFloat(strValue);
        } catch (Exception e) {
            return DateUtils.secondsFromIsoTime(strValue) != null;
        }

        return true;
    }

    @Override
    public Object format(@NonNull Object oValue) {
        if (oValue == null) {
            return null;
        }

        String strValue = oValue.toString();
        try {
            return Float.parseFloat(strValue);
        } catch (Exception e) {
            // Returns whatever secondsFromIsoTime produces for text that is not numeric, including
            // null when the text cannot be converted.
            return DateUtils.secondsFromIsoTime(strValue);
        }
    }
}
