/*
 * Checked exception with a fixed message refusing a test update under the owner's policy.
 */
package br.com.lorbeno.qualitystorm.exceptions;

public class UserNotAllowedToUpdateTestException extends Exception {

    public UserNotAllowedToUpdateTestException() {
        super("User is not allowed to update the test due a owner's policy.");
    }

}
