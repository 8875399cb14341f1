/*
 * Key-value settings store in which each key is a row of "configuracoes" and each value is kept as
 * text. findByKey returns the first row for a key or inserts a new one, and the typed getters
 * parse the text, falling back to a caller's default. Most setters save at once with update(), but
 * setValor only changes the field. The static block runs when the class loads and makes sure
 * APP_UID holds a random UUID.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;
import java.util.UUID;

@TableAttribute(name = "configuracoes")
public class Configuracoes extends ORMEntity {
    public static final String LOG_NAME = "Configuracoes";

    // basic info
    public static final String BASIC_INFO_LINHAS_COUNT = "basicinfo.linhasCount";
    public static final String BASIC_INFO_PASSWORD_BLOCKING_ENABLED = "basicinfo.PasswordBlockingEnabled";
    public static final String BASIC_INFO_PASSWORD_BLOCKING_TRIES = "basicinfo.PasswordBlockingTries";
    public static final String BASIC_INFO_IS_LOGIN_AD = "basicinfo.isLoginAD";
    public static final String BASIC_INFO_IS_LOGIN_AD_EXCLUSIVE = "basicinfo.isLoginADExclusive";

    // app
    public static final String APP_FIRST_ACCESS = "app.firstAccess";
    public static final String APP_UID = "app.uid";

    // services
    public static final String SERVICES_USERDATASYNCSERVICE_LASTSYNCTIMESTAMP = "services.UserDataSyncService.lastSuccessfullSync";
    public static final String SERVICES_SYSTEMDATASYNCSERVICE_LASTSYNCTIMESTAMP = "services.SystemDataSyncService.lastSuccessfullSync";
    public static final String SERVICES_SYSTEMDATASYNCSERVICE_PROCESSFINISHED = "services.SystemDataSyncService.processfinished";


    @TableColumnAttribute(name = "chave", dataType = ORMDataType.TEXT)
    private String chave;
    @TableColumnAttribute(name = "valor", dataType = ORMDataType.TEXT)
    private String valor = "";

    public static Configuracoes findByKey(String key) {
        // The first matching row wins; on a miss a new row is inserted with valor "", so later
        // calls find it.
        List<Configuracoes> output = findByValue(Configuracoes.class, key, "chave");

        Configuracoes configuracao;

        if (!output.isEmpty()) {
            configuracao = output.get(0);
        } else {
            configuracao = new Configuracoes();
            configuracao.setChave(key);
            configuracao.insert();
        }

        return configuracao;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
        // The key change is written at once, unlike setValor.
        this.update();
    }

    public void setValor(String valor) {
        // Does not call update(); callers must save, as the static block does.
        this.valor = valor;
    }

    public String getValor() {
        return this.valor;
    }

    public String getString() {
        return this.valor;
    }

    public void setString(String string) {
        this.valor = string;
        this.update();
    }

    public boolean hasValue() {
        // Both null and "" count as having no value.
        return this.valor != null && !this.valor.isEmpty();
    }

    /**
     * Falls back to dDefault when the value is null or not an int: "42" gives 42, while "" throws
     * NumberFormatException and gives dDefault.
     */
    public int getInt(int dDefault) {
        int value = dDefault;

        try {
            if (getString() != null) {
                value = Integer.parseInt(getString());
            }
        } catch (Exception e) {
            value = dDefault;
        }

        return value;
    }

    public void setInt(Integer _value) {
        if (_value != null) {
            this.valor = Integer.toString(_value);
        } else {
            // A null value is stored as null, so later typed reads return their defaults.
            this.valor = null;
        }

        this.update();
    }

    public long getLong(long defaultValue) {
        long value;

        try {
            if (getString() != null) {
                value = Long.parseLong(getString());
            } else {
                value = defaultValue;
            }
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    public void setLong(long _value) {
        this.valor = Long.toString(_value);
        this.update();
    }

    public String getString(String dDefault) {
        // Calling toString on a String returns the same string.
        return getString() != null ? getString().toString() : dDefault;
    }

    /**
     * Boolean.parseBoolean never throws and returns true only for "true" in any case, so the
     * default applies only to null: "" or "yes" give false, not dDefault.
     */
    public boolean getBoolean(boolean dDefault) {
        boolean value;

        try {
            if (getString() != null) {
                value = Boolean.parseBoolean(getString());
            } else {
                value = dDefault;
            }
        } catch (Exception e) {
            value = dDefault;
        }

        return value;
    }

    public void setBoolean(Boolean _value) {
        if (_value != null) {
            this.valor = Boolean.toString(_value);
        } else {
            this.valor = null;
        }

        this.update();
    }

    static {
        // Runs once when the class loads; on first run the row is created and filled with a random
        // UUID, and on later runs the stored value is kept.
        Configuracoes uuidConfig = Configuracoes.findByKey(APP_UID);
        if (TextUtils.isEmpty(uuidConfig.getValor())) {
            uuidConfig.setValor(UUID.randomUUID().toString());
            // Needed because setValor only changes the field in memory.
            uuidConfig.update();
        }
    }
}
