/*
 * Checked exception with a fixed message about access denied to QR data.
 */
package br.com.lorbeno.qualitystorm.exceptions;

public class QRUserNotAllowedException extends Exception {

    public QRUserNotAllowedException() {
        super("Current user has access denied for such data stored on QR Code");
    }

}
