/*
 * Validates and parses a result-option input. It accepts an OpcaoResultado or a String as a valid
 * value. parse resolves its input to an option in one of three ways: it takes an option object as
 * is, looks one up by a numeric string id, or looks one up by an Integer id. It then either stores
 * that option with its name through setResult or clears the result.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import lombok.NonNull;

public class TesteItemInputComboValidator extends
        TesteItemInputValidator {

    public TesteItemInputComboValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        return oValue instanceof OpcaoResultado || oValue instanceof String;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        return obj.toString();
    }

    @Override
    public boolean parse(final Object pValue) {

        OpcaoResultado value;
        if (pValue instanceof OpcaoResultado) {
            value = ((OpcaoResultado) pValue);
        } else if (pValue instanceof String) {
            // A non-numeric string such as "abc" makes parseInt throw. The error is logged and the
            // value cleared, so parsing carries on to the clearing branch.
            try {
                value = OpcaoResultado.findById(OpcaoResultado.class, Integer.parseInt((String) pValue));
            } catch (Exception e) {
                QLog.e(TesteItemInputComboValidator.class, e);
                value = null;
            }
        } else if (pValue instanceof Integer) {
            value = OpcaoResultado.findById(OpcaoResultado.class, (Integer) pValue);
        } else {
            value = null;
        }

        // Only an option whose local id is non-null and 0 or more is stored. For example, an
        // option with local id -1 clears the result instead.
        if (value != null && value.getLocalId() != null && value.getLocalId() > -1) {
            setResult(value, value != null ? value.getNome() : "");
        } else {
            setResult(null, null);
        }
        // Reports success whether the result was stored or cleared, so the return value cannot
        // tell the two apart.
        return true;
    }
}
