/*
 * Lombok-generated holder for an OAuth login outcome; it starts as an unauthorized HTTP error
 * until its fields are set.
 */
package br.com.lorbeno.qualitystorm.communication.base;

import lombok.Data;

@Data
public class OAuthLoginStatusResult {

    private boolean httpError = true;

    private boolean isAuthorized = false;

    private String message;

    private String accessToken;

    private Integer userId;

    public OAuthLoginStatusResult() {
    }

}
