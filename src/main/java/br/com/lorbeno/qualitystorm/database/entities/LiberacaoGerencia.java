/*
 * Maps a row of liberacao_gerencias, which links a user and a JustificativaLiberacao to a Teste
 * and carries an optional note. Extra signatures are kept as a JSON array string in
 * assinaturasExtra. assinaturasExtras parses that string into a list, and addUserSignature appends
 * to the list, writes it back and saves the row. toJson adds the same data to the exported JSON
 * under "authbox_tokens".
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

import org.json.JSONObject;

@TableAttribute(name = "liberacao_gerencias")
public class LiberacaoGerencia extends ORMEntity {

    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;

    /**
     * This field is a primitive int while its setter takes an Integer, so passing null to the
     * setter throws a NullPointerException during unboxing.
     */
    @TableColumnAttribute(name = "justificativa_liberacao_id", dataType = ORMDataType.INTEGER)
    private int justificativaLiberacaoId;

    @TableColumnAttribute(name = "teste_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeId;

    @TableColumnAttribute(name = "teste_local_id", dataType = ORMDataType.INTEGER, mustSync = true, isNullable = true, syncClass = Teste.class)
    private Integer testeLocalId;

    @TableColumnAttribute(name = "observacao", dataType = ORMDataType.TEXT, isNullable = true)
    private String observacao;

    /**
     * Set when the object is constructed, so a new instance carries its creation time unless the
     * setter or a load replaces it.
     */
    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    @TableColumnAttribute(name = "assinaturas_extra", dataType = ORMDataType.TEXT)
    private String assinaturasExtra;

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public int getJustificativaLiberacaoId() {
        return justificativaLiberacaoId;
    }

    public void setJustificativaLiberacaoId(Integer justificativaLiberacaoId) {
        this.justificativaLiberacaoId = justificativaLiberacaoId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public String getAssinaturasExtra() {
        return assinaturasExtra;
    }

    public void setAssinaturasExtra(String assinaturasExtra) {
        this.assinaturasExtra = assinaturasExtra;
    }

    /**
     * When no extra signatures are stored, the base JSON comes back unchanged. Otherwise the
     * stored text is turned into a JSONArray and appended under the "authbox_tokens" key.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        if (!TextUtils.isEmpty(assinaturasExtra)) {
            return JsonUtils.appendJSONArray(json, "authbox_tokens", JsonUtils.toJsonArray(assinaturasExtra));
        }
        return json;
    }

    /**
     * Returns an empty LinkedList both when nothing is stored and when parsing fails, because the
     * assignment only happens on success. Failures are logged under the Teste class, not this one.
     */
    public List<TokenSignatureData> assinaturasExtras() {
        List<TokenSignatureData> data = new LinkedList<>();

        if (!TextUtils.isEmpty(assinaturasExtra)) {
            try {
                data = JsonUtils.readAsList(assinaturasExtra, TokenSignatureData.class);
            } catch (Exception e) {
                QLog.e(Teste.class, e);
            }
        }

        return data;
    }

    public void addUserSignature(@NonNull TokenSignatureData s) {
        List<TokenSignatureData> tokenSignatureData = assinaturasExtras();
        tokenSignatureData.add(s);

        assinaturasExtra = JsonUtils.writeAsString(tokenSignatureData);

        update();
    }
}
