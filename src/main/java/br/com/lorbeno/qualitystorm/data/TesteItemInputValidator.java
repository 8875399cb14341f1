/*
 * Validates a checklist item's raw input, picks the matching result option and writes the outcome
 * into the item's stored result record. A static factory picks a subclass by the result type's
 * numeric code and caches one validator per item. Each subclass supplies its own value check and
 * formatting. parse drives the work: it checks or computes the value, matches an option by the
 * type's comparison rules, then calls setResult, which persists the record, maps the option status
 * and notifies listeners. The shared result helper from the user session then updates or clears
 * linked results.
 */
package br.com.lorbeno.qualitystorm.data;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolderUserOptionDate;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolderUserOptionText;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.InvalidDateFormatException;
import br.com.lorbeno.qualitystorm.exceptions.InvalidDateRangeException;
import br.com.lorbeno.qualitystorm.exceptions.InvalidRangeValueException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.FormulaHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.Data;
import lombok.NonNull;

/**
 * Subclasses implement isValidValue and format; parse calls isValidValue first and calls format
 * only when it passes and the value is non-null.
 */
public abstract class TesteItemInputValidator {
    /**
     * Shared by all validators; input dates are parsed with this day/month/year pattern both for
     * the year-range check and for option matching.
     */
    private static SimpleDateFormat localeDateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Used only for absolute option reference dates, which are stored as year-month-day strings.
     */
    private static SimpleDateFormat sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Keyed by item, so a second create call for the same item returns the same instance with its
     * listeners and last value; clearCache empties it.
     */
    private static HashMap<TesteItem, TesteItemInputValidator> testeItemInputValidatorCache = new HashMap<>();

    protected TesteItem testeItem;
    /**
     * Set by setResult; stays null when no option matched or the input was rejected.
     */
    protected OpcaoResultado selectedOpcaoResultado;
    /**
     * Holds the failure from the last parse; setResult checks it to choose between onChange and
     * onException.
     */
    protected Exception exception;
    /**
     * Lazily filled by tipoResultado() from the item and kept from then on.
     */
    protected TipoResultado tipoResultado;

    /**
     * The last value handed to parse, replaced by setResult with the formatted value, or with null
     * when the input is rejected.
     */
    protected Object value;

    public enum DateType {SQL, DEFAULT_LOCALE}

    public enum DateCompararisonType {DATE_ABSOLUTE, DATE_INT_REFERENCE}


    /**
     * Turns a value that passed isValidValue into the form that is stored; parse calls toString on
     * the result.
     */
    protected abstract Object format(Object value);

    protected abstract boolean isValidValue(Object value);

    /**
     * Returns the cached validator when present, so the type is read only once per item. When the
     * item has no result type or no type code, the validator stays null and that null is also
     * cached, so later calls return null until clearCache.
     */
    public static TesteItemInputValidator create(@NonNull TesteItem testeItem) {
        TesteItemInputValidator testeItemValidator = null;

        if (testeItemInputValidatorCache.containsKey(testeItem)) {
            return testeItemInputValidatorCache.get(testeItem);
        }

        TipoResultado tipoResultado = testeItem.tipoResultado();
        if (tipoResultado != null && tipoResultado.getTipo() != null) {
            // Codes 3 and 6 share the text validator; any code not listed falls to the empty
            // validator.
            switch (tipoResultado.getTipo()) {
                case 1:
                    testeItemValidator = new TesteItemInputComboValidator(testeItem);
                    break;
                case 2:
                    testeItemValidator = new TesteItemInputSelectValidator(testeItem);
                    break;
                case 3:
                    testeItemValidator = new TesteItemInputTextValidator(testeItem);
                    break;
                case 6:
                    testeItemValidator = new TesteItemInputTextValidator(testeItem);
                    break;
                case 9:
                    testeItemValidator = new TesteItemInputListaDinamicaValidator(testeItem);
                    break;
                case 4:
                    testeItemValidator = new TesteItemInputNumberValidator(testeItem);
                    break;
                case 5:
                    testeItemValidator = new TesteItemInputDateValidator(testeItem);
                    break;
                case 7:
                    testeItemValidator = new TesteItemInputSignatureValidator(testeItem);
                    break;
                case 8:
                    testeItemValidator = new TesteItemInputTimeValidator(testeItem);
                    break;
                default:
                    testeItemValidator = new TesteItemInputEmptyValidator(testeItem);
            }
        }

        testeItemInputValidatorCache.put(testeItem, testeItemValidator);
        return testeItemValidator;
    }

    public static void clearCache() {
        testeItemInputValidatorCache.clear();
    }

    public TesteItem getTesteItem() {
        return testeItem;
    }

    public OpcaoResultado getSelectedOpcaoResultado() {
        return selectedOpcaoResultado;
    }

    public Exception getException() {
        return exception;
    }

    public Object getValue() {
        return value;
    }

    public interface ResultadoTesteItemChangeListener {
        void onChange(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Object value);

        void onException(TesteItem testeItem, ResultadoTesteItem resultadoTesteItem, Exception e);
    }

    @Data
    public class Error {
        private String message;
        private Object data;
    }

    protected Error inputError = new Error();

    /**
     * Notified in insertion order on every persisted change from setResult.
     */
    private List<ResultadoTesteItemChangeListener> resultadoTesteItemChangeListenerList = new LinkedList<>();

    public TesteItemInputValidator(@NonNull TesteItem testeItem) {
        this.testeItem = testeItem;
    }

    public Error getInputError() {
        return inputError;
    }

    /**
     * Ignores a listener that is already registered, so one listener is never notified twice for
     * one change.
     */
    public void addResultadoTesteItemChangeListener(ResultadoTesteItemChangeListener resultadoTesteItemChangeListener) {
        if (!resultadoTesteItemChangeListenerList.contains(resultadoTesteItemChangeListener)) {
            resultadoTesteItemChangeListenerList.add(resultadoTesteItemChangeListener);
        }
    }

    public void clearResultadoTesteItemChangeListener() {
        resultadoTesteItemChangeListenerList.clear();
    }

    public void removeResultadoTesteItemChangeListener(ResultadoTesteItemChangeListener resultadoTesteItemChangeListener) {
        resultadoTesteItemChangeListenerList.remove(resultadoTesteItemChangeListener);
    }

    /**
     * An error counts only once its message is set; a fresh Error from clearError has a null
     * message and reads as no error.
     */
    public boolean hasInputError() {
        return this.inputError != null && this.inputError.message != null;
    }

    public void clearError() {
        this.inputError = new Error();
    }

    public TipoResultado tipoResultado() {
        if (this.tipoResultado == null) {
            this.tipoResultado = this.testeItem.tipoResultado();
        }
        return this.tipoResultado;
    }

    /**
     * Writes a null result, which also resets status and option, then drops results linked to this
     * item.
     */
    public void reset() {
        setResult(null, null);
        clearLinkedResults();
    }

    public boolean parse(Object strValue) {
        return parse(strValue, null);
    }

    public boolean parse(Object strValue, String resultadoExtra) {
        return parse(strValue, resultadoExtra, null);
    }

    /**
     * Order matters: value, exception and option are reset first so a failed run leaves no stale
     * state. Formula items skip isValidValue and take the computed value. An explicit option id
     * wins over matching by value; a map input is stored as JSON in the extra field in place of
     * resultadoExtra. Returns true only when a non-empty value was stored.
     */
    public boolean parse(Object strValue, String resultadoExtra, Integer selectedOpcaoId) {
        this.value = strValue;
        this.exception = null;
        this.selectedOpcaoResultado = null;

        String parsedValue = null;

        if (this.testeItem.isFormula()) {
            parsedValue = compute(strValue);
        } else {
            // Linked results are cleared only when setResult actually changed the record; when the
            // stored result was already null it returns false and nothing else is touched.
            if (!isValidValue(strValue)) {
                if (setResult(null, null)) {
                    clearLinkedResults();
                }

                return false;
            }

            if (strValue != null) {
                parsedValue = format(strValue).toString();
            }
        }

        // Covers a null input, an empty formatted string and a formula yielding nothing; here
        // linked results are cleared unconditionally.
        if (TextUtils.isEmpty(parsedValue)) {
            setResult(null, null);
            clearLinkedResults();
            return false;
        }

        // The option lookups throw for bad ranges, bad dates or unparsable numbers; the catch
        // stores the exception before calling setResult, so listeners receive onException instead
        // of onChange.
        try {
            OpcaoResultado selectedOpcaoResultado = null;

            if (selectedOpcaoId != null) {
                // A stale or unknown id yields null here, and matching then falls back to the
                // value.
                selectedOpcaoResultado = OpcaoResultado.findById(OpcaoResultado.class, selectedOpcaoId);
            }

            if (selectedOpcaoResultado == null) {
                selectedOpcaoResultado = getOpcaoResultadoByValor(parsedValue);
            }

            setResult(selectedOpcaoResultado, parsedValue, strValue instanceof HashMap ? JsonUtils.writeAsString((HashMap) strValue) : resultadoExtra);
            updateLinkedResults();

            return true;
        } catch (Exception e) {
            this.exception = e;
            QLog.e(TesteItemViewHolderUserOptionText.class, e);
            setResult(null, null);
            return false;
        }
    }

    /**
     * Yields the formula's result as a string whenever the formula returns non-null, otherwise the
     * input string; e.g. an input of "3" with a formula evaluating to 5.0 gives "5.0". With no
     * input formula helper the input string is returned unchanged.
     */
    private String compute(Object strValue) {
        String parsedValue = null;
        if (strValue != null) {
            parsedValue = strValue.toString();
        }

        FormulaHelper formulaHelper = this.testeItem.getInputFormula();
        if (formulaHelper != null) {
            Object result = formulaHelper.compute(this.testeItem, this.testeItem.getFormula());
            if (result != null) {
                String formulaResult = result.toString();
                if (TextUtils.isEmpty(parsedValue) || !parsedValue.equals(formulaResult)) {
                    parsedValue = formulaResult;
                }
            }
        }

        return parsedValue;
    }

    /**
     * Does nothing when no result helper is in the session, so parse still works outside an active
     * test.
     */
    public void clearLinkedResults() {
        TesteHelper testeHelper = UserSession.getTesteHelper();
        if (testeHelper != null) {
            testeHelper.clearLinkedResults(this.testeItem);
        }
    }

    public void updateLinkedResults() {
        TesteHelper testeHelper = UserSession.getTesteHelper();
        if (testeHelper != null) {
            testeHelper.updateLinkedResults(this.testeItem);
        }
    }

    /**
     * Re-runs parse on what is already stored, passing the stored option id so a chosen option
     * survives the re-check; items with no result record are left alone.
     */
    public void update() {
        ResultadoTesteItem resultadoTesteItem = this.testeItem.resultadoTesteItem();

        if (resultadoTesteItem != null) {
            parse(resultadoTesteItem.getResultado(), resultadoTesteItem.getResultadoExtra(), resultadoTesteItem.getOpcaoResultadoId());
        }

    }

    /**
     * Returns an empty list, never null, when the item has no result type.
     */
    protected List<OpcaoResultado> opcaoResultados() {
        TipoResultado tipoResultado = tipoResultado();

        return tipoResultado != null ? tipoResultado.opcaoResultados() : new LinkedList<>();
    }

    protected boolean setResult(OpcaoResultado selectedOpcaoResultado, Object value) {
        return setResult(selectedOpcaoResultado, value, null);
    }

    /**
     * Returns false without saving or notifying when both the stored result and the new value are
     * null. Otherwise the record always gets the value string and the extra, is saved with the
     * user trigger, and every listener is called.
     */
    protected boolean setResult(OpcaoResultado selectedOpcaoResultado, Object value, String resultadoExtra) {
        this.value = value;
        this.selectedOpcaoResultado = selectedOpcaoResultado;

        Integer statusValue = null;
        ResultadoTesteItem resultadoTesteItem = getTesteItem().resultadoTesteItem();
        TipoResultado tipoResult = tipoResultado();

        if (resultadoTesteItem.getResultado() == null && value == null) {
            return false;
        }

        // A matched option sets the status from that option's own status.
        if (selectedOpcaoResultado != null) {
            resultadoTesteItem.setOpcaoResultadoId(selectedOpcaoResultado.getId());
            resultadoTesteItem.setResultado(value != null ? value.toString() : null);
            statusValue = selectedOpcaoResultado.getStatus();
        } else {
            resultadoTesteItem.setAsUntested();
            resultadoTesteItem.setOpcaoResultadoId(null);
            resultadoTesteItem.setResultado(value != null ? value.toString() : null);

            if (value != null && !TextUtils.isEmpty(value.toString())) {
                statusValue = tipoResult.getStatusDefault();
            }
        }

        resultadoTesteItem.setResultadoExtra(resultadoExtra);

        // maps the option status to the result item status
        if (statusValue != null) {
            // Option codes 2 and 3 swap when stored: an option with status 2 gives the record
            // status 3 and status 3 gives 2, while 1 and 4 pass through; any other code marks the
            // record untested.
            if (statusValue == 1) {
                resultadoTesteItem.setStatus(1);
            } else if (statusValue == 2) {
                resultadoTesteItem.setStatus(3);
            } else if (statusValue == 3) {
                resultadoTesteItem.setStatus(2);
            } else if (statusValue == 4) {
                resultadoTesteItem.setStatus(4);
            } else {
                resultadoTesteItem.setAsUntested();
            }
        } else {
            // No status means nothing usable was entered, so option, result and extra are all
            // wiped even if a value string was just written above.
            resultadoTesteItem.setOpcaoResultadoId(null);
            resultadoTesteItem.setResultado(null);
            resultadoTesteItem.setResultadoExtra(null);
            resultadoTesteItem.setAsUntested();
        }

        resultadoTesteItem.update(TracedModel.Trigger.TRIGGERED_BY_USER);

        for (ResultadoTesteItemChangeListener resultadoTesteItemChangeListener : resultadoTesteItemChangeListenerList) {
            if (exception == null) {
                resultadoTesteItemChangeListener.onChange(getTesteItem(), resultadoTesteItem, value);
            } else {
                resultadoTesteItemChangeListener.onException(getTesteItem(), resultadoTesteItem, exception);
            }
        }

        return true;
    }

    /**
     * Chooses the matcher from the result type: text and long text by substring or equality,
     * combobox by option id, number and time by numeric conditions, date by date conditions,
     * select by option name. Dynamic lists use the numeric matcher for config type 4 and the text
     * matcher for type 3. Any other case returns null, which leaves the result without an option.
     */
    public OpcaoResultado getOpcaoResultadoByValor(String value) throws Exception {
        List<OpcaoResultado> opcaoResultados = opcaoResultados();
        if (opcaoResultados == null) {
            return null;
        }
        if (tipoResultado().isText() || tipoResultado().isLongText()) {
            return getOpcaoResultadoTextByValor(value, opcaoResultados);
        } else if (tipoResultado().isCombobox()) {
            return getOpcaoResultadoIdByValor(value, opcaoResultados);
        } else if (tipoResultado().isNumber()) {
            return getOpcaoResultadoNumberByValor(value, opcaoResultados);
        } else if (tipoResultado().isDate()) {
            return getOpcaoResultadoDateByValor(value, opcaoResultados);
        } else if (tipoResultado().isTime()) {
            return getOpcaoResultadoTimeByValor(value, opcaoResultados);
        } else if (tipoResultado().isSelect()) {
            return getOpcaoResultadoByName(value, opcaoResultados);
        } else if (tipoResultado().isListaDinamica()) {
            TipoResultado.ListaDinamicaConfig listaDinamicaConfig = tipoResultado().listaDinamicaConfig();
            if (listaDinamicaConfig != null) {
                if (listaDinamicaConfig.getType() == 4) {
                    return getOpcaoResultadoNumberByValor(value, opcaoResultados);
                } else if (listaDinamicaConfig.getType() == 3) {
                    return getOpcaoResultadoTextByValor(value, opcaoResultados);
                }
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive comparison of the option name with the value; the first option in list
     * order wins.
     */
    private OpcaoResultado getOpcaoResultadoByName(String value, List<OpcaoResultado> opcaoResultados) throws Exception {
        if (!opcaoResultados.isEmpty()) {
            Optional<OpcaoResultado> opcaoResultado = opcaoResultados.stream().filter(o -> o.getNome().equals(value)).findFirst();
            return opcaoResultado.isPresent() ? opcaoResultado.get() : null;
        }
        return null;
    }

    /**
     * A reference containing a dash is read as an absolute year-month-day date; any other string
     * is read as a day offset from today, e.g. "7". Returns null for an option with no reference,
     * and the date matcher then skips it.
     */
    private DateCompararisonType getOpcaoResultadoDateType(OpcaoResultado opcaoResultado) {
        if (opcaoResultado != null && opcaoResultado.getStrValor() != null) {
            // caso o valor de referência seja absoluto -> yyyy-MM-dd
            if (opcaoResultado.getStrValor().contains("-")) {
                return DateCompararisonType.DATE_ABSOLUTE;
            } else {
                // a referência é um número de dias a partir da data atual -> +-int
                return DateCompararisonType.DATE_INT_REFERENCE;
            }
        }

        return null;
    }

    /**
     * Options are tried in list order and the first satisfied condition wins. Condition codes: 0
     * equal, 5 not equal, 3 greater, 4 greater or equal, 1 less, 2 less or equal, 20 closed range,
     * 21 open range. An input that does not parse as a float yields null rather than an error.
     */
    private OpcaoResultado getOpcaoResultadoNumberByValor(String value, List<OpcaoResultado> opcaoResultados) throws Exception {
        Float inputValue;

        try {
            inputValue = Float.parseFloat(value);
            if (inputValue == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        Float condValor, valorMin, valorMax;
        for (OpcaoResultado opcaoResultado : opcaoResultados) {
            // For formula types the bounds come from evaluating the option's string formulas: the
            // main formula gives both the compared value and the range maximum, and the min
            // formula gives the range minimum.
            if (tipoResultado().isFormula()) {
                FormulaHelper validationFormulaHelper = this.testeItem.getValidationFormula();

                if (validationFormulaHelper != null) {
                    String formula = opcaoResultado.getStrValor();
                    condValor = validationFormulaHelper == null || TextUtils.isEmpty(formula) ? null : (Float) validationFormulaHelper.compute(this.testeItem, formula);

                    formula = opcaoResultado.getStrValorMin();
                    valorMin = !TextUtils.isEmpty(formula) && validationFormulaHelper != null && !TextUtils.isEmpty(formula) ? (Float) validationFormulaHelper.compute(this.testeItem, formula) : null;

                    valorMax = condValor;

                } else {
                    valorMin = null;
                    valorMax = null;
                    condValor = null;
                }
            } else {
                // The option's numeric value serves both as the single compared value and as the
                // range maximum. Example: min 10, value 20, condition 20 matches an input of 20,
                // but condition 21 does not, since both ends are excluded.
                condValor = opcaoResultado.getNumValor();
                valorMin = opcaoResultado.getNumValorMin();
                valorMax = opcaoResultado.getNumValor();
            }

            // Options without a compared value are skipped, so a range option with only a minimum
            // never reaches the range check.
            if (condValor == null) {
                continue;
            }

            Integer condicao = opcaoResultado.getCondicao();
            if (condicao == 0) {
                if (condValor.floatValue() == inputValue.floatValue()) {
                    return opcaoResultado;
                }
            } else if (condicao == 5) {
                if (condValor.floatValue() != inputValue.floatValue()) {
                    return opcaoResultado;
                }
            } else if (condicao == 3) {
                if (inputValue > condValor) {
                    return opcaoResultado;
                }
            } else if (condicao == 4) {
                if (inputValue >= condValor) {
                    return opcaoResultado;
                }
            } else if (condicao == 1) {
                if (inputValue < condValor) {
                    return opcaoResultado;
                }
            } else if (condicao == 2) {
                if (inputValue <= condValor) {
                    return opcaoResultado;
                }
            } else if (condicao == 20) {
                // A range condition missing either bound aborts the whole lookup with
                // InvalidRangeValueException instead of moving to the next option; parse catches
                // it.
                if (valorMin != null && valorMax != null) {
                    if (valorMin <= inputValue && inputValue <= valorMax) {
                        return opcaoResultado;
                    }
                } else {
                    throw new InvalidRangeValueException();
                }
            } else if (condicao == 21) {
                if (valorMin != null && valorMax != null) {
                    if (valorMin < inputValue && inputValue < valorMax) {
                        return opcaoResultado;
                    }
                } else {
                    throw new InvalidRangeValueException();
                }
            }
        }
        return null;
    }

    /**
     * Compares the value with each option's id as text, so an input of "42" selects the option
     * whose id is 42.
     */
    private OpcaoResultado getOpcaoResultadoIdByValor(String value, List<OpcaoResultado> opcaoResultados) {
        if (value != null) {
            value = value.toLowerCase();
        }

        for (ORMEntity tableEntity : opcaoResultados) {
            OpcaoResultado opcaoResultado = (OpcaoResultado) tableEntity;

            if (opcaoResultado != null && opcaoResultado.getId().toString().equals(value)) {
                return opcaoResultado;
            }
        }

        return null;
    }

    /**
     * Both sides are lowercased, so matching ignores case. Codes: 6 value contains the reference,
     * 7 does not contain it, 0 equal, 5 not equal. Example: value "Scratch on left side" with
     * reference "scratch" and condition 6 matches. From parse the value is always non-empty.
     */
    private OpcaoResultado getOpcaoResultadoTextByValor(String value, List<OpcaoResultado> opcaoResultados) {
        if (value != null) {
            value = value.toLowerCase();
        }

        for (ORMEntity tableEntity : opcaoResultados) {
            String condValor = null;
            OpcaoResultado opcaoResultado = (OpcaoResultado) tableEntity;

            // For formula types the reference text is the validation formula's result, lowercased;
            // without a validation formula the option is skipped.
            if (tipoResultado().isFormula()) {
                FormulaHelper validationFormulaHelper = this.testeItem.getValidationFormula();

                if (validationFormulaHelper != null) {
                    String formula = opcaoResultado.getStrValor();
                    Object result = validationFormulaHelper == null || TextUtils.isEmpty(formula) ? null : validationFormulaHelper.compute(this.testeItem, formula);
                    condValor = result != null ? result.toString().toLowerCase() : null;
                }
            } else {
                condValor = opcaoResultado.getStrValor();
                if (condValor != null) {
                    condValor = condValor.toLowerCase();
                }
            }

            if (condValor == null) {
                continue;
            }

            Integer condicao = opcaoResultado.getCondicao();
            if (condicao == 6) {
                if (value.contains(condValor)) {
                    return opcaoResultado;
                }
            } else if (condicao == 7) {
                if (!value.contains(condValor)) {
                    return opcaoResultado;
                }
            } else if (condicao == 0) {
                if (value.equalsIgnoreCase(condValor)) {
                    return opcaoResultado;
                }
            } else if (condicao == 5) {
                if (!value.equalsIgnoreCase(condValor)) {
                    return opcaoResultado;
                }
            }
        }

        return null;
    }

    /**
     * A null value returns null. A value whose year falls outside the allowed range or that fails
     * to parse throws InvalidDateRangeException before any option is examined.
     */
    private OpcaoResultado getOpcaoResultadoDateByValor(String value, List<OpcaoResultado> opcaoResultados) throws Exception {
        Date valueDate;

        if (value != null) {
            if (!isValidDateRange(value, DateType.DEFAULT_LOCALE)) {
                throw new InvalidDateRangeException();
            }

            // converter a data no formato dd/MM/yyyy
            try {
                valueDate = localeDateFormatter.parse(value);
            } catch (Exception e) {
                QLog.e(TipoResultado.class, e);
                valueDate = null;
            }
            if (valueDate == null) {
                throw new InvalidDateRangeException();
            }
        } else {
            return null;
        }

        for (ORMEntity tableEntity : opcaoResultados) {
            OpcaoResultado opcaoResultado = (OpcaoResultado) tableEntity;

            // Each option is matched by its reference type; options with no reference are passed
            // over.
            String referenceValue = opcaoResultado.getStrValor();
            DateCompararisonType dateType = getOpcaoResultadoDateType(opcaoResultado);

            // valor de referência setado como data absoluta
            if (dateType == DateCompararisonType.DATE_ABSOLUTE) {
                OpcaoResultado o = null;
                try {
                    // An unparsable absolute reference aborts the lookup with
                    // InvalidDateFormatException rather than skipping the option.
                    o = getOpcaoResultadoDateAbsoluteByValor(sqlDateFormatter.parse(referenceValue), valueDate, opcaoResultado);

                } catch (Exception e) {
                    QLog.e(TipoResultado.class, e);
                    throw new InvalidDateFormatException();
                }

                if (o != null) {
                    return o;
                }
            }
            // valor de referência setado como numérico -> conversão de dias
            else if (dateType == DateCompararisonType.DATE_INT_REFERENCE) {
                OpcaoResultado o = null;
                try {
                    // A non-numeric offset reference aborts the lookup with NumberFormatException,
                    // which parse catches like the other failures.
                    o = getOpcaoResultadoDateReferenceByValor(Integer.parseInt(referenceValue), valueDate, opcaoResultado);
                } catch (Exception e) {
                    QLog.e(TipoResultado.class, e);
                    throw new NumberFormatException();
                }

                if (o != null) {
                    return o;
                }
            }
        }

        return null;
    }

    /**
     * The option's reference is the pivot. Codes match the numeric ones as seen from the value: 0
     * same day, 5 different day, 3 value after the reference, 4 on or after, 1 before, 2 on or
     * before. Both dates come from day-only patterns, so equality means the same calendar day.
     */
    private OpcaoResultado getOpcaoResultadoDateAbsoluteByValor(Date datePivot, Date dateValue, OpcaoResultado opcaoResultado) {
        Integer condicao = opcaoResultado.getCondicao();

        if (condicao == 0) {
            if (datePivot.compareTo(dateValue) == 0) {
                return opcaoResultado;
            }
        } else if (condicao == 5) {
            if (datePivot.compareTo(dateValue) != 0) {
                return opcaoResultado;
            }
        } else if (condicao == 3) {
            if (datePivot.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        } else if (condicao == 4) {
            if (datePivot.compareTo(dateValue) == 0 || datePivot.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        } else if (condicao == 1) {
            if (datePivot.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        } else if (condicao == 2) {
            if (datePivot.compareTo(dateValue) == 0 || datePivot.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        }

        return null;
    }

    /**
     * The reference date is today at midnight shifted by the given number of days. Conditions 10,
     * 8, 13, 15, 14 and 12 add the days, while 11, 9, 17, 19, 18 and 16 subtract them.
     * Date.compareTo returns -1, 0
     * or 1, so the == -1 and == 1 tests mean before and after.
     */
    private OpcaoResultado getOpcaoResultadoDateReferenceByValor(int dateIntInput, Date dateValue, OpcaoResultado opcaoResultado) {
        Integer condicao = opcaoResultado.getCondicao();

        // Example: reference "7" with condition 8 builds today plus seven days at midnight and
        // matches only an input of exactly that day; condition 10 matches any other day.
        if (condicao == 10) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) != 0) {
                return opcaoResultado;
            }
        } else if (condicao == 11) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) != 0) {
                return opcaoResultado;
            }
        } else if (condicao == 8) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0) {
                return opcaoResultado;
            }
        } else if (condicao == 9) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0) {
                return opcaoResultado;
            }
        } else if (condicao == 13) {
            // Condition 13 matches a value on or after the shifted date, 15 on or before, 14
            // strictly before and 12 strictly after; 17, 19, 18 and 16 do the same with the days
            // subtracted.
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0 || dateRef.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        } else if (condicao == 17) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0 || dateRef.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        } else if (condicao == 15) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0 || dateRef.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        } else if (condicao == 19) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 0 || dateRef.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        } else if (condicao == 14) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        } else if (condicao == 12) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        } else if (condicao == 18) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == 1) {
                return opcaoResultado;
            }
        } else if (condicao == 16) {
            Calendar calendarRef = todayAtMidnight();
            calendarRef.add(Calendar.DAY_OF_MONTH, -dateIntInput);
            Date dateRef = calendarRef.getTime();

            if (dateRef.compareTo(dateValue) == -1) {
                return opcaoResultado;
            }
        }

        return null;
    }

    /**
     * Clearing the time fields makes the reference fall on midnight, the same instant a date
     * parsed from day/month/year gets, so equality tests can hold.
     */
    private static Calendar todayAtMidnight() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Accepts only years strictly between 1900 and 2100; a value that fails to parse is logged and
     * reported as invalid. Both checks read the value with the day/month/year pattern.
     */
    private boolean isValidDateRange(String value, DateType dateType) {
        boolean isValid = false;

        try {
            Calendar inputDate = Calendar.getInstance();
            inputDate.setTime(localeDateFormatter.parse(value));

            int year = inputDate.get(Calendar.YEAR);
            isValid = year > 1900 && year < 2100;
        } catch (Exception e) {
            QLog.e(TesteItemViewHolderUserOptionDate.class, e);
        }

        return isValid;
    }

    /**
     * Times are compared as floats with the same condition codes as numbers. An unparsable value
     * throws NumberFormatException out to parse. Unlike the number matcher, range bounds always
     * come from the option's numeric min and value, even for formula types.
     */
    private OpcaoResultado getOpcaoResultadoTimeByValor(String value, List<OpcaoResultado> opcaoResultados) throws Exception {
        if (value != null) {
            Float inputValue = Float.parseFloat(value);

            Float condValor;
            for (OpcaoResultado opcaoResultado : opcaoResultados) {
                // For formula types only the single compared value comes from the validation
                // formula; without one the option is skipped.
                if (tipoResultado().isFormula()) {
                    FormulaHelper validationFormulaHelper = this.testeItem.getValidationFormula();

                    if (validationFormulaHelper != null) {
                        String formula = opcaoResultado.getStrValor();
                        condValor = validationFormulaHelper == null || TextUtils.isEmpty(formula) ? null : (Float) validationFormulaHelper.compute(this.testeItem, formula);

                    } else {
                        condValor = null;
                    }
                } else {
                    condValor = opcaoResultado.getNumValor();
                }

                if (condValor == null) {
                    continue;
                }

                Integer condicao = opcaoResultado.getCondicao();
                if (condicao == 0) {
                    if (condValor.floatValue() == inputValue.floatValue()) {
                        return opcaoResultado;
                    }
                } else if (condicao == 5) {
                    if (condValor.floatValue() != inputValue.floatValue()) {
                        return opcaoResultado;
                    }
                } else if (condicao == 3) {
                    if (inputValue > condValor) {
                        return opcaoResultado;
                    }
                } else if (condicao == 4) {
                    if (inputValue >= condValor) {
                        return opcaoResultado;
                    }
                } else if (condicao == 1) {
                    if (inputValue < condValor) {
                        return opcaoResultado;
                    }
                } else if (condicao == 2) {
                    if (inputValue <= condValor) {
                        return opcaoResultado;
                    }
                } else if (condicao == 20) {
                    // The option's numeric value doubles as the upper bound, so min 8 and value 12
                    // with condition 20 match an input of 8 or 12, while condition 21 matches
                    // neither.
                    Float valorMin = opcaoResultado.getNumValorMin();
                    Float valorMax = opcaoResultado.getNumValor();

                    if (valorMin != null && valorMax != null) {
                        if (valorMin <= inputValue && inputValue <= valorMax) {
                            return opcaoResultado;
                        }
                    } else {
                        throw new InvalidRangeValueException();
                    }
                } else if (condicao == 21) {
                    Float valorMin = opcaoResultado.getNumValorMin();
                    Float valorMax = opcaoResultado.getNumValor();

                    if (valorMin != null && valorMax != null) {
                        if (valorMin < inputValue && inputValue < valorMax) {
                            return opcaoResultado;
                        }
                    } else {
                        throw new InvalidRangeValueException();
                    }

                }
            }
        }
        return null;
    }

}
