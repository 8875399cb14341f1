/*
 * Validates dynamic-list input, which arrives either as a plain String or as a HashMap of field
 * values. extractValue reads the item's result type and its dynamic-list configuration to find
 * which map key holds the answer, then returns that entry as a string. isValidValue counts a value
 * as valid when extraction yields a non-null string. format returns String inputs unchanged.
 */
package br.com.lorbeno.qualitystorm.data;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.HashMap;

import lombok.NonNull;

public class TesteItemInputListaDinamicaValidator extends
        TesteItemInputValidator {

    public TesteItemInputListaDinamicaValidator(@NonNull final TesteItem testeItem) {
        super(testeItem);
    }

    @Override
    protected boolean isValidValue(Object oValue) {
        if (oValue == null) {
            return false;
        }
        String strValue = null;
        // Any error during extraction is logged and leaves strValue null, so the value counts as
        // invalid instead of the exception propagating.
        try {
            strValue = extractValue(oValue);
        } catch (Exception e) {
            QLog.e(TesteItemInputListaDinamicaValidator.class, e);
        }

        return strValue != null;
    }

    @Override
    protected Object format(@NonNull Object obj) {
        if (obj instanceof String) {
            return obj.toString();
        }
        String strValue = null;
        try {
            strValue = extractValue(value);
        } catch (Exception e) {
            QLog.e(TesteItemInputListaDinamicaValidator.class, e);
        }

        return strValue;
    }

    /**
     * Returns null at the first missing link: a value that is neither String nor HashMap, no
     * result type, no configuration, no field name, or no entry under that key. For example, with
     * field name "codigo", the map {codigo=42} yields "42".
     */
    private String extractValue(@NonNull Object value) {
        if (value instanceof String) {
            return value.toString();
        }

        if (!(value instanceof HashMap)) {
            return null;
        }

        HashMap<?, ?> listaDinamicaValues = (HashMap<?, ?>) value;

        TipoResultado tipoResultado = testeItem.tipoResultado();
        if (tipoResultado == null) {
            return null;
        }

        TipoResultado.ListaDinamicaConfig config = tipoResultado.listaDinamicaConfig();
        if (config == null) {
            return null;
        }

        String fieldName = config.getFieldName();
        if (fieldName == null) {
            return null;
        }

        String strValue = null;
        try {
            // The lookup goes through an untyped map, so the configured name must equal the key
            // exactly; a null entry and an absent key both give null.
            Object val = listaDinamicaValues.get(fieldName);
            strValue = val != null ? val.toString() : null;
        } catch (Exception e) {
            QLog.e(TesteItemInputListaDinamicaValidator.class, e);
        }

        return strValue;
    }

}
