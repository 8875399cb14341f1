/*
 * Key/value configuration rows, with the key in chave and the value in valor, are stored here and
 * read through typed flag checks. Each is* method loads rows by key and parses the first row's
 * valor as an int, treating any value above zero as enabled. When no row exists, a built-in
 * default is used instead.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

@TableAttribute(name = "system_configs")
public class SystemConfigs extends ORMEntity {

    public static final String LOG_NAME = "SystemConfigs";

    /**
     * These keys control copying of inspections. CLONE_ENABLED and CLONE_RESULTS default to
     * enabled when absent, and the rest default to disabled.
     */
    public static final String CLONE_ENABLED = "app_config_inspecao_copia";
    public static final String CLONE_RESULTS = "app_config_inspecao_copia_resultados";
    public static final String CLONE_PICTURE = "app_config_inspecao_copia_fotos";
    public static final String CLONE_REMARKS = "app_config_inspecao_copia_comentarios";
    public static final String CLONE_OBSERVATION = "app_config_inspecao_copia_observacoes";

    public static final String EXTENDED_LABELS = "extended_labels";
    public static final String DEFECT_WITH_REMARKS_REQUIRED = "app_config_comentarios_reprovacao";
    public static final String GPS_ENABLED = "app_config_gps";
    public static final String REMEMBER_PASSWORD = "app_config_lembrar_senha";

    public static final String TIMING_CONTROL_ACTIVATION = "log_teste_tempo";
    public static final String TIMING_CONTROL_AUTOMATIC_PAUSE = "automatic_pause_teste_tempo";

    public static final String AUTOMATION_ENABLED = "automacao_enabled";

    public static final String CUSTOM_IMPORT_KEY = "custom_import";

    /**
     * The flag is disabled when no row exists. For example, valor "2" gives true, while "0" or
     * "-1" gives false. A null or non-numeric valor makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static boolean isCustomImport() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CUSTOM_IMPORT_KEY, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    /**
     * Unlike most flags here, the default when no row exists is "1", so copying is enabled.
     */
    public static boolean isCopyEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CLONE_ENABLED, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "1" : configs.get(0).getValor());
        return status > 0;
    }

    /**
     * Only the first row for the key is read; any further rows with the same chave are ignored.
     */
    public static boolean isCopyRemarksEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CLONE_REMARKS, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    public static boolean isCopyPicturesEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CLONE_PICTURE, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    public static boolean isCopyObservationsEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CLONE_OBSERVATION, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    /**
     * The default is "1", as with CLONE_ENABLED, so copying results is enabled when the key is
     * missing.
     */
    public static boolean isCopyResultsEnabled() {//Se vazio, entende como true
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, CLONE_RESULTS, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "1" : configs.get(0).getValor());
        return status > 0;
    }

    /**
     * The value is parsed the same way: missing gives false, and only values above zero count as
     * enabled.
     */
    public static boolean isOnlyReproveWithRemarksEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, DEFECT_WITH_REMARKS_REQUIRED, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    public static boolean isGpsEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, GPS_ENABLED, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    public static boolean isExtendedLabels() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, EXTENDED_LABELS, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    public static boolean isAutomationEnabled() {
        List<SystemConfigs> configs = SystemConfigs.findByValue(SystemConfigs.class, AUTOMATION_ENABLED, "chave");
        int status = Integer.parseInt(configs.isEmpty() ? "0" : configs.get(0).getValor());
        return status > 0;
    }

    /**
     * The key that every is* method matches against, one of the constants above.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "chave")
    private String chave;
    /**
     * The value, stored as text. The flag checks require it to parse as a decimal int.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "valor")
    private String valor;
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "extra")
    private String extra;

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

}
