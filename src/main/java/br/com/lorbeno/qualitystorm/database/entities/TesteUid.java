/*
 * Entity for the teste_uid table that records which session uid a user has for a Teste. The
 * finders build placeholder queries and return the first matching row or null, and deleteByUid
 * removes rows by uid alone. Lombok supplies the no-arg and all-args constructors; the all-args
 * order is testeId, userId, uid, as TesteTempoLog.storeUid uses it.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@TableAttribute(name = "teste_uid")
public class TesteUid extends ORMEntity {

    /**
     * Named testeId but mapped to teste_local_id; storeUid passes the teste's local id into it.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id", isNullable = true)
    private Integer testeId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "user_id", isNullable = true)
    private Integer userId;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "uid", isNullable = true)
    private String uid;

    /**
     * Matches only teste and user, so when several uids exist for the pair the first row of an
     * unordered query is returned.
     */
    public static TesteUid findByTesteLocalIdAndUserId(int localId, int userId) {
        List<TesteUid> entities = findByWhereClause(TesteUid.class, "teste_local_id=? AND user_id=?", new String[]{Integer.toString(localId), Integer.toString(userId)}, null, null);
        return !ListUtils.isEmpty(entities) ? entities.get(0) : null;
    }

    public static TesteUid findByTesteLocalIdAndUserIdAndUid(int localId, int userId, String uid) {
        // All three values must match; the array order follows the placeholders, with uid first.
        List<TesteUid> entities = findByWhereClause(TesteUid.class, "uid=? AND teste_local_id=? AND user_id=?", new String[]{uid, Integer.toString(localId), Integer.toString(userId)}, null, null);
        return !ListUtils.isEmpty(entities) ? entities.get(0) : null;
    }

    public static boolean deleteByUid(String uid) {
        // Removes every row with this uid regardless of teste or user; TesteTempoLog.delete calls
        // it.
        return delete(TesteUid.class, "uid=?", new String[]{uid});
    }

    public Integer getTesteId() {
        return testeId;
    }

    public Integer getUserId() {
        return userId;
    }

    public String getUid() {
        return uid;
    }
}
