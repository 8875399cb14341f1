/*
 * Holds one issued token record for a user, with Jackson property names for serialization. Lombok
 * @Data supplies the getters and setters, and create() fills every field from a user and the
 * current moment.
 */
package br.com.lorbeno.qualitystorm.helpers.utils;

import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.Getter;

@Data
public class TokenSignatureData implements Serializable {
    public static final String JSON_KEY = "authbox_tokens";

    @Getter
    @JsonIgnore
    private User user;

    @Getter
    @JsonProperty("user_id")
    private Integer userId;

    @Getter
    @JsonProperty("token")
    private String token;

    @Getter
    @JsonProperty("field_timestamp")
    private Long fieldTimestamp;

    @Getter
    @JsonProperty("datetime")
    private String datetime;

    @Getter
    @JsonProperty("method")
    private Integer method;

    /**
     * A null user throws NullPointerException before anything is built. The millisecond timestamp
     * and the DateUtils.nowIsoDateTime() string come from two separate clock reads, so they can
     * differ slightly. A fresh token from StringUtils.createToken() is drawn on each call.
     */
    public static TokenSignatureData create(User user, int method) {
        if (user == null) {
            throw new NullPointerException("user is marked non-null but is null");
        } else {
            TokenSignatureData tokenSignatureData = new TokenSignatureData();
            tokenSignatureData.setUser(user);
            tokenSignatureData.setUserId(user.getId());
            tokenSignatureData.setFieldTimestamp(System.currentTimeMillis());
            tokenSignatureData.setDatetime(DateUtils.nowIsoDateTime());
            tokenSignatureData.setToken(StringUtils.createToken());
            tokenSignatureData.setMethod(method);
            return tokenSignatureData;
        }
    }
}
