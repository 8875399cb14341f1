/*
 * Records login attempt outcomes in the users_log table. createEntry builds and inserts one row
 * per call, holding the username as typed, the matching user id, a RESULT_ code, the device's
 * local IP address from NetworkUtils and an origem code. The setters allow other values, but every
 * entry written through createEntry carries origem 1.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.NetworkUtils;

@TableAttribute(name = "users_log")
public class UserLog extends ORMEntity {
    /**
     * Private, so createEntry is the only code here that sets origem, and it always writes 1; no
     * other origem value is defined in this class.
     */
    private static final int ORIGEM_MOBILE_ANDROID = 1;

    /**
     * Outcome codes passed as createEntry's result; 100 sits apart from the 0 to 3 range.
     */
    public static final int RESULT_SUCCESSFUL = 0;
    public static final int RESULT_WRONG_USER = 1;
    public static final int RESULT_WRONG_PWD = 2;
    public static final int RESULT_USER_IS_BLOCKED = 3;
    public static final int RESULT_UNKNOWN_RESULT = 100;

    @TableColumnAttribute(name = "usuario", dataType = ORMDataType.TEXT)
    private String usuario;
    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;
    @TableColumnAttribute(name = "result", dataType = ORMDataType.INTEGER)
    private Integer result;
    @TableColumnAttribute(name = "ip", dataType = ORMDataType.TEXT)
    private String ip;
    @TableColumnAttribute(name = "origem", dataType = ORMDataType.INTEGER)
    private Integer origem;

    /**
     * userId is boxed, so an entry can be written with a null user id, while result is a primitive
     * int and is always given.
     */
    public static void createEntry(String usuario, Integer userId, int result) {
        UserLog entry = new UserLog();
        entry.setUsuario(usuario);
        entry.setUserId(userId);
        entry.setResult(result);
        // The address is read from the device when the entry is built, not passed in by the
        // caller.
        entry.setIp(NetworkUtils.getLocalIpAddress());
        entry.setOrigem(ORIGEM_MOBILE_ANDROID);
        entry.insert();
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getOrigem() {
        return origem;
    }

    public void setOrigem(Integer origem) {
        this.origem = origem;
    }
}
