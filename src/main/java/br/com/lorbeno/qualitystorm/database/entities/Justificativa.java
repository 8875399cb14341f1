/*
 * Maps a row of "justificativas" to a justification entry. The entry records the chosen
 * JustificativaLiberacao, the user, an optional note and the test it belongs to. The test can be
 * given by its id, by its local id, or by both, since both columns are nullable.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import lombok.Getter;
import lombok.Setter;

@TableAttribute(name = "justificativas")
@Getter
@Setter
public class Justificativa extends ORMEntity {

    @TableColumnAttribute(name = "observacao", isNullable = true, dataType = ORMDataType.TEXT)
    private String observacao;
    @TableColumnAttribute(name = "data", dataType = ORMDataType.TEXT)
    private String data;
    @TableColumnAttribute(name = "justificativa_liberacao_id", dataType = ORMDataType.INTEGER)
    private Integer justificativaLiberacaoId;
    @TableColumnAttribute(name = "teste_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeId;
    /**
     * The local test id is marked for sync against the Teste class, unlike testeId.
     */
    @TableColumnAttribute(name = "teste_local_id", dataType = ORMDataType.INTEGER, isNullable = true, syncClass = Teste.class, mustSync = true)
    private Integer  testeLocalId;
    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;
    /**
     * Starts as the creation time in epoch milliseconds, set when the object is constructed.
     */
    @TableColumnAttribute(name = "field_timestamp", mustSync = true, dataType = ORMDataType.LONG)
    private Long fieldTimestamp = System.currentTimeMillis();

}
