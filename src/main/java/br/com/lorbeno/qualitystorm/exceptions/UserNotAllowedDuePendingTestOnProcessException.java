/*
 * Holds the remote in-progress test reference that blocks creating a new test.
 */
package br.com.lorbeno.qualitystorm.exceptions;

import br.com.lorbeno.qualitystorm.communication.dto.TempoLogInProgressResult;

public class UserNotAllowedDuePendingTestOnProcessException extends Exception {

    private TempoLogInProgressResult testRef;

    public TempoLogInProgressResult getTestRef() {
        return testRef;
    }

    /**
     * testRef must be non-null, because its test id is read to build the message.
     */
    public UserNotAllowedDuePendingTestOnProcessException(TempoLogInProgressResult testRef) {
        super("User is not allowed to create a new test due a remote one in progress #" + testRef.getTesteId());
        this.testRef = testRef;
    }

}
