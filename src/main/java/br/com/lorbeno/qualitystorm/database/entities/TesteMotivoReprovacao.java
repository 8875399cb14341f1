/*
 * Links a Teste to one MotivoReprovacao, keeping the test's local and remote ids plus the reason
 * id. It also owns TesteMotivoReprovacaoCausa rows that point back to it through its local id.
 * setCausas replaces that set by soft-deleting the current rows and inserting new ones. toJson
 * embeds the causes, including soft-deleted ones, under the causas key.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.List;

import org.json.JSONObject;

/**
 * Motivo de reprovação associado a um teste, com as suas causas
 */
@TableAttribute(name = "teste_motivo_reprovacaos")
public class TesteMotivoReprovacao extends ORMEntity {

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_id")
    private Integer testeId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "motivo_reprovacao_id")
    private Integer motivoReprovacaoId;

    public TesteMotivoReprovacao() {

    }

    public TesteMotivoReprovacao(Teste teste, MotivoReprovacao motivoReprovacao) {
        // Ids are copied at construction, so later changes to the Teste or reason are only picked
        // up through the setters.
        testeLocalId = teste.getLocalId();
        testeId = teste.getId();
        motivoReprovacaoId = motivoReprovacao.getId();
    }

    /**
     * Substitui as causas: as atuais recebem soft-delete e as informadas são inseridas
     *
     * @param causas
     */
    public void setCausas(List<Causa> causas) {
        // Current causes are soft-deleted first, so the call replaces rather than appends; a null
        // or empty list just clears the current set.
        List<TesteMotivoReprovacaoCausa> motivoReprovacaoCausas = motivoReprovacaoCausas();
        for (TesteMotivoReprovacaoCausa motivoReprovacaoCausa : motivoReprovacaoCausas) {
            motivoReprovacaoCausa.delete(ORMEntity.DeleteMode.SOFT);
        }

        if (!ListUtils.isEmpty(causas)) {
            for (Causa causa : causas) {
                TesteMotivoReprovacaoCausa trc = new TesteMotivoReprovacaoCausa();
                trc.setCausaId(causa.getId());
                // Each new row gets its own current time in milliseconds as its field timestamp.
                trc.setFieldtimestamp(System.currentTimeMillis());
                trc.setTesteLocalId(testeLocalId);
                // New rows refer to this entity through getLocalId(), so this should run after the
                // entity has its local id; each insert is traced as triggered by the user.
                trc.setTesteMrLocalId(getLocalId());
                trc.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
            }
        }
    }

    public Teste teste() {
        return firstByLocalId(Teste.class, testeLocalId);
    }

    public MotivoReprovacao motivoReprovacao() {
        return firstById(MotivoReprovacao.class, motivoReprovacaoId);
    }

    public List<TesteMotivoReprovacaoCausa> motivoReprovacaoCausas() {
        // Finds causes whose teste_mr_local_id equals this entity's local id.
        return TesteMotivoReprovacaoCausa.findByValue(TesteMotivoReprovacaoCausa.class, getLocalId(), "teste_mr_local_id");
    }

    public List<TesteMotivoReprovacaoCausa> motivoReprovacaoCausas(boolean includeDeleted) {
        return TesteMotivoReprovacaoCausa.findByValue(includeDeleted, TesteMotivoReprovacaoCausa.class, getLocalId(), "teste_mr_local_id");
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }

    public Integer getMotivoReprovacaoId() {
        return motivoReprovacaoId;
    }

    public void setMotivoReprovacaoId(Integer motivoReprovacaoId) {
        this.motivoReprovacaoId = motivoReprovacaoId;
    }

    /**
     * Transforma a entidade em um objeto JSON baseado nos atributos
     * da entidade e suas anotações
     *
     * @return
     */
    public JSONObject toJson() {
        String key = "causas";
        // Passes true to motivoReprovacaoCausas, so causes soft-deleted by earlier setCausas calls
        // are serialized together with the current ones.
        return JsonUtils.appendJSONArray(super.toJson(), key, JsonUtils.toJsonArray(motivoReprovacaoCausas(true)));
    }
}
