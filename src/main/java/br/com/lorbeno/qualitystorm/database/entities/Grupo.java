/*
 * Maps a row of the "grupos" table to a group record through the ORM annotations, with Lombok
 * generating the accessors, equals/hashCode and toString. Its Integer columns store small codes,
 * and the static constants below name the code values for the execution mode, the
 * activity-cancellation permission and the execution option.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@TableAttribute(name = "grupos")
@NoArgsConstructor
@Setter
@ToString
@Data
public class Grupo extends ORMEntity {

    /**
     * Code values for modoExecucao: 0 default, 1 schedule only, 2 spontaneous only, 3 inherited.
     */
    public static final int MODO_EXECUCAO_DEFAULT = 0;
    public static final int MODO_EXECUCAO_ONLY_AGENDA = 1;
    public static final int MODO_EXECUCAO_ONLY_ESPONANEO = 2;
    public static final int MODO_EXECUCAO_HERDADO = 3;

    /**
     * Code values for permCancelamentoAtividade, matching the inline comment on that field.
     */
    public static int CANCELAMENTO_ATV_DESABILITADO = 0;
    public static int CANCELAMENTO_ATV_HABILITADO_COM_JUSTIFICATIVA = 1;
    public static int CANCELAMENTO_ATV_HABILITADO_SEM_JUSTIFICATIVA = 2;


    /**
     * Code values for execOpt, where 0 means the option is inherited and 1 to 3 select all, web or
     * mobile.
     */
    public static int EXEC_OPT_HERDADO = 0;
    public static int EXEC_OPT_TODOS = 1;
    public static int EXEC_OPT_WEB = 2;
    public static int EXEC_OPT_MOBILE = 3;




    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;
    @TableColumnAttribute(name = "permissao", dataType = ORMDataType.INTEGER)
    private Integer permissao;
    @TableColumnAttribute(name = "lang", dataType = ORMDataType.INTEGER)
    private Integer lang;
    @TableColumnAttribute(name = "perm_cancelamento_atividade", dataType = ORMDataType.INTEGER)
    private Integer permCancelamentoAtividade; // 0 - Desabilitado | 1 - Habilitar Cancelamento c/ Justificativa | 2 - Habilitar Cancelamento s/ Justificativa
    @TableColumnAttribute(name = "modo_execucao", dataType = ORMDataType.INTEGER)
    private Integer modoExecucao;
    @TableColumnAttribute(name = "exec_opt", dataType = ORMDataType.INTEGER)
    private Integer execOpt;


}
