/*
 * Resolves and evaluates the formulas tied to one test item: its own input formula, or, when a
 * result type is given, that type's option values and dynamic-list filter. The constructor works
 * out which of the test's argument items the formula text refers to and keeps them in
 * testeItemArgs. Each compute call then reads those items' stored results into hashArgsMap and
 * rewrites "$" markers with the block index. It substitutes every {…} reference and returns null
 * if any brace is left. Otherwise it returns the text as is, or, for result type 4, the arithmetic
 * value worked out by Rhino.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lombok builds toString, equals and hashCode from every instance field, including the argument
 * list and the value map that compute fills.
 */
@ToString
@EqualsAndHashCode
public class FormulaHelper {

    private static final Logger log = LoggerFactory.getLogger(FormulaHelper.class);

    /**
     * Referencia completa a uma variavel na formula, ex.: {VAR}, {VAR$}, {VAR?}, {(VAR)[CAMPO]}
     */
    private static Pattern PATTERN_FULL_ARG_VAR = Pattern.compile("(\\{[(]*\\s*\\w+[$]*[?]*\\s*[)]*\\[?\\s*\\w*\\s*\\]?\\s*\\})", Pattern.MULTILINE);
    /**
     * Finds the bracketed field part of a reference, e.g. "[CAMPO]" in "(LOTE)[CAMPO]".
     */
    private static Pattern PATTERN_ARG_FIELD = Pattern.compile("(\\[\\s*\\w+\\s*\\])", Pattern.MULTILINE);

    /**
     * Every group is optional, so find() also returns empty matches and just steps through the
     * text. A word directly after "(NAME)" goes to INDEX, and "[FIELD]" goes to ARG, so neither is
     * seen as VAR.
     */
    private static Pattern PATTERN_VAR_STRUCTURE = Pattern.compile("(?<INDEX>\\(\\s*\\w+\\s*\\))*\\s*(?<VAR>\\w+)*(?<ARG>\\[\\s*\\w+\\s*\\])*", Pattern.MULTILINE);

    /**
     * One argument's resolved data: the parsed number, the plain text, and the map from the
     * result's extra JSON or from the test's data.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    private static class Value {
        private Float floatValue;
        private String textValue;
        /**
         * Starts empty, but setMapValue and getMapValue may swap in whatever map the JSON reader
         * or getDadosVar returns.
         */
        private Map mapValue = new HashMap();
    }

    @Getter
    @Setter
    @NonNull
    private TesteItem testeItem;

    @Getter
    @Setter
    private TipoResultado tipoResultado;

    @Getter
    @Setter
    private List<TesteItem> testeItemArgs;

    /**
     * Keyed by item identifier. An item that has no result is skipped on refresh, so any entry
     * stored earlier for it stays in place.
     */
    @Getter
    @Setter
    private HashMap<String, Value> hashArgsMap;

    /**
     * Taken from testeItem in prepareArgs; getMapValue needs it to resolve "(NAME)" references.
     */
    @Getter
    @Setter
    private Teste teste;

    /**
     * With a result type the helper works in validation mode. The collections must exist before
     * prepareArgs, which reads the mode and adds to them.
     */
    public FormulaHelper(TesteItem testeItem, TipoResultado tipoResultado) {
        this.testeItem = testeItem;
        this.tipoResultado =  tipoResultado;
        this.hashArgsMap = new HashMap<>();
        this.testeItemArgs = new LinkedList<>();
        prepareArgs();
    }

    /**
     * With no result type, isInputFormula is true and only the item's own formula is scanned.
     */
    public FormulaHelper(TesteItem testeItem) {
        this.testeItem = testeItem;
        this.hashArgsMap = new HashMap<>();
        this.testeItemArgs = new LinkedList<>();
        prepareArgs();
    }

    public boolean isInputFormula() {
        return testeItem != null && tipoResultado == null;
    }

    public boolean isValidationFormula() {
        return testeItem != null && tipoResultado != null;
    }

    public boolean isListaDinamicaFilterFormula() {
        // A result type always makes validation mode true, so a filter formula is scanned on top
        // of the option values, not in place of them.
        return testeItem != null && tipoResultado != null && tipoResultado.listaDinamicaConfig().getFilterFormula() > 0;
    }

    /**
     * The same item can be added more than once: it may match both strings of several options, or
     * also the filter. Later puts by identifier overwrite each other, so the repeats only cost
     * extra work.
     */
    private void prepareArgs() {
        if (testeItem != null) {
            Teste teste = testeItem.teste();
            if (teste != null) {
                this.teste = teste;
                teste.testeItemsArgs().forEach(item -> {
                    // Adiciona como argumento cada item referenciado na formula, nos valores ou no filtro
                    if (isInputFormula()) {
                        String formula = this.testeItem.getFormula();
                        if (!TextUtils.isEmpty(formula)) {
                            // "$" is rewritten before matching, so "{PESO$}" in block index 2 is
                            // tested as "PESO_2" against item identifiers.
                            formula = updateFormulaDynamicArgs(this.testeItem, formula);
                            if (hasVar(item.getIdentificador(), formula)) {
                                testeItemArgs.add(item);
                            }
                        }
                    }
                    if (isValidationFormula()) {
                        tipoResultado.opcaoResultados().forEach(o -> {
                            String strValor = o.getStrValor();
                            if (!TextUtils.isEmpty(strValor)) {
                                strValor = updateFormulaDynamicArgs(this.testeItem, strValor);
                                if (hasVar(item.getIdentificador(), strValor)) {
                                    testeItemArgs.add(item);
                                }
                            }
                            String strValorMin = o.getStrValorMin();
                            if (!TextUtils.isEmpty(strValorMin)) {
                                strValorMin = updateFormulaDynamicArgs(this.testeItem, strValorMin);
                                if (hasVar(item.getIdentificador(), strValorMin)) {
                                    testeItemArgs.add(item);
                                }
                            }
                        });
                    }
                    if (isListaDinamicaFilterFormula()) {
                        String filterValue = tipoResultado.listaDinamicaConfig().getFilterValue();
                        if (!TextUtils.isEmpty(filterValue)) {
                            filterValue = updateFormulaDynamicArgs(this.testeItem, filterValue);
                            if (hasVar(item.getIdentificador(), filterValue)) {
                                testeItemArgs.add(item);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * True once any VAR group equals varName exactly. In "{PESO}*2" the scan reports "PESO" and
     * then "2".
     */
    private boolean hasVar(@NonNull String varName, @NonNull String formula) {
        boolean retorno = false;
        Matcher m = PATTERN_VAR_STRUCTURE.matcher(formula);
        while (m.find()) {
            String variavel = m.group("VAR");
            if (variavel != null && variavel.equals(varName)) {
                retorno = true;
                break;
            }
        }
        return retorno;
    }

    /**
     * Example: "{A$}+{B$}" in a replicable block with index 3 gives "{A_3}+{B_3}". Without an
     * index, or in a block that isn't replicable, it gives "{A}+{B}".
     */
    private String updateFormulaDynamicArgs(TesteItem testeItem, String formula) {
        if (formula.contains("$")) {
            TesteBlocos testeBloco = testeItem.testeBloco();
            // A block counts as replicable if its own flag is true or the block it was built from
            // is replicable.
            boolean isReplicavel = (testeBloco.isReplicavel() != null && testeBloco.isReplicavel()) || testeBloco.bloco().isReplicavel();
            if (testeBloco != null && isReplicavel && testeBloco.getBlocoIndex() != null) {
                Integer blocoIndex = testeBloco.getBlocoIndex();
                if (blocoIndex != null) {
                    formula = formula.replaceAll("[$]", "_" + blocoIndex);
                }
            }
            // Caso nao substituir as variaveis que começam com $ serao limpadas
            if (formula.contains("$")) {
                formula = formula.replaceAll("[$]", "");
            }
        }
        return formula;
    }

    /**
     * Fills hashArgsMap from each argument's current result, so values entered after construction
     * are seen on the next compute.
     */
    private void updateFormulaArgsMap() {
        testeItemArgs.forEach(testeItemArg -> {
            String identificador = testeItemArg.getIdentificador();
            ResultadoTesteItem resultadoTesteItem = testeItemArg.resultadoTesteItem();
            if (resultadoTesteItem == null) {
                return;
            }
            String resultadoExtra = resultadoTesteItem.getResultadoExtra();
            String resultado = resultadoTesteItem.getResultado();
            try {
                Value value = new Value();
                if (!TextUtils.isEmpty(resultado)) {
                    // Quando numero converte pra FLOAT
                    if (testeItemArg.tipoResultado().isNumber()) {
                        try {
                            // For a numeric type, "12.5" becomes 12.5f. Text that won't parse
                            // leaves floatValue null, so the reference stays unreplaced unless it
                            // is optional.
                            value.setFloatValue(Float.parseFloat(resultado));
                        } catch (NumberFormatException ignored) {}
                    } else {
                        value.setTextValue(resultado);
                    }
                }
                if (!TextUtils.isEmpty(resultadoExtra)) {
                    value.setMapValue(JsonUtils.readAsObject(resultadoExtra, Map.class));
                }
                this.hashArgsMap.put(identificador, value);
            } catch (Exception e) {
                QLog.e(FormulaHelper.class, e);
                // A failure stores null, and getMapValue then reports the variable as missing.
                this.hashArgsMap.put(identificador, null);
            }
        });
    }

    /**
     * The testeItem parameter is used only for the "$" rewrite. The argument items and result type
     * come from the fields set when the helper was built.
     */
    public Object compute(TesteItem testeItem, @NonNull String formulaEquation) {
        updateFormulaArgsMap();
        formulaEquation = updateFormulaDynamicArgs(testeItem, formulaEquation);
        String replaceFormulaArgs = null;
        try {
            replaceFormulaArgs = replaceFormulaArgs(formulaEquation);
        } catch (NullPointerException ignored) {
            QLog.e(FormulaHelper.class, ignored);
        }
        // Any leftover "{" or "}" means a reference was not resolved, so no partial result is
        // returned.
        if (hasVariables(replaceFormulaArgs)) return null;
        return isNumberFormula() ? calcFormulaEquation(replaceFormulaArgs) : replaceFormulaArgs;
    }

    private String replaceFormulaArgs(String formula) throws NullPointerException {
        // The matcher scans the original text, so replacing into formula doesn't shift later
        // matches. String.replace swaps every copy of the same reference at once.
        Matcher m = PATTERN_FULL_ARG_VAR.matcher(formula);
        while (m.find()) {
            try {
                String group = m.group();
                if (group != null) {
                    String var = group.replaceAll("[\\{\\}\\$\\?]", "");
                    Matcher mm = PATTERN_ARG_FIELD.matcher(var);
                    if (mm.find()) {
                        String g = mm.group();
                        if (g != null) {
                            // For "(LOTE)[PESO]" the name is "(LOTE)" and the field is "PESO", so
                            // the map value comes from the test data.
                            String nomeVar = var.split("\\[")[0].trim();
                            String field = g.replaceAll("[\\[\\]]","").trim();
                            Value value = getMapValue(nomeVar);
                            if (value != null && value.mapValue != null && value.mapValue.get(field) != null) {
                                // A missing field or a null field value leaves the reference in
                                // place.
                                formula = formula.replace(group, value.mapValue.get(field).toString());
                            }
                        }
                    } else {
                        Value value = getMapValue(var);
                        if (value != null && value.getFloatValue() != null) {
                            // A number wins over text. Float.toString writes 3 as "3.0".
                            formula = formula.replace(group, value.floatValue.toString());
                        } else
                        if (value != null && value.getTextValue() != null) {
                            formula = formula.replace(group, value.textValue);
                        }
                    }
                    // Variavel opcional (?) nao encontrada: substitui por zero ou string vazia
                    if (formula.contains(group) && group.contains("?")) {
                        formula = formula.replace(group, isNumberFormula() ? "0" : "" );
                    }
                }
            } catch (Exception e) {
                QLog.e(FormulaHelper.class, e);
            }
        }
        return formula;
    }

    private Value getMapValue(String var) {
        if (TextUtils.isEmpty(var)) return null;
        // Verifica se possui referencia ao METODO NESTED
        // Caso sim: carrega os dados
        // Caso nao: procura na lista de valores das variaveis
        if (this.teste != null && var.matches("\\(.+\\)")) {
            if (!TextUtils.isEmpty(this.teste.getDados())) {
                String nome_var = var.replaceAll("[\\(\\)]","");
                Map dadosVar = teste.getDadosVar(nome_var);
                Value value = new Value();
                value.mapValue = dadosVar;
                return value;
            }
        }
        return this.hashArgsMap.get(var);
    }

    /**
     * The helper's own result type comes first, then the item's. Only type code 4 is evaluated as
     * arithmetic.
     */
    private boolean isNumberFormula() {
        TipoResultado _tipoResultado = tipoResultado;
        if (_tipoResultado == null && testeItem != null) {
            _tipoResultado = this.testeItem.tipoResultado();
        }
        return _tipoResultado != null && _tipoResultado.getTipo().intValue() == 4;
    }

    private boolean hasVariables(String formula) {
        return formula.matches("(.*)[{}](.*)");
    }

    private Float calcFormulaEquation(String formula) {
        if (TextUtils.isEmpty(formula)) return null;
        // Any letter or listed symbol rejects the text, so only digits, operators, parentheses,
        // dots and spaces reach the script engine. A value printed in exponent form, such as
        // "1.0E10", holds a letter and so gives null.
        if (formula.matches("(.*)[a-zA-Z`~!@#$%_;:'\"?|_](.*)")) return null;
        Float result = null;
        try {
            Context jsContext = Context.enter();
            // Level -1 makes Rhino interpret the script rather than generate JVM bytecode.
            jsContext.setOptimizationLevel(-1);
            // Sets up the standard JavaScript objects without access to Java classes.
            Scriptable scriptable = jsContext.initSafeStandardObjects();
            // "12.5*2" evaluates to 25.0. Any failure, including a result that is not a Double, is
            // logged and returns null.
            result = ((Double) jsContext.evaluateString(
                    scriptable,
                    formula,
                    "JavaScript",
                    1,
                    null))
                    .floatValue();
        } catch (Exception e) {
            QLog.e(FormulaHelper.class, e);
        }
        return result;
    }

}
