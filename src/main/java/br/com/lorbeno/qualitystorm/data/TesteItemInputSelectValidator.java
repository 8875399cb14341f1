/*
 * Validates an option-selection input. isValidValue accepts any non-null value. parse accepts only
 * OpcaoResultado objects: it stores the option with its name, or it clears the result when the
 * option has no real local id.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import lombok.NonNull;

public class TesteItemInputSelectValidator extends
        TesteItemInputValidator {

    public TesteItemInputSelectValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        return oValue instanceof OpcaoResultado || oValue != null;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }

    @Override
    public boolean parse(final Object pValue) {
        // Null, strings and every other non-option input make parse return false without calling
        // setResult.
        if (pValue == null || !(pValue instanceof OpcaoResultado)) {
            return false;
        }

        OpcaoResultado value;
        if (pValue instanceof OpcaoResultado) {
            value = ((OpcaoResultado) pValue);
        } else {
            try {
                value = getOpcaoResultadoByValor(pValue.toString());
            } catch (Exception e) {
                QLog.e(TesteItemInputSelectValidator.class, e);
                value = null;
            }
        }

        if (value != null) {

            // A local id of null or exactly -1 clears the result but still returns true. Any other
            // id is stored, so an option with local id -2 is kept here, whereas the combo
            // validator would clear it.
            if (value.getLocalId() == null || value.getLocalId() == -1) {
                setResult(null, null);
            } else {
                setResult(value, value.getNome());
            }

            return true;
        }

        return false;
    }
}
