/*
 * Checked exception for a failed REST request, with a default or caller-supplied message.
 */
package br.com.lorbeno.qualitystorm.exceptions;

public class RESTTransferException extends Exception {

    public RESTTransferException() {
        super("Failure retrieving remote data (REST request)");
    }

    public RESTTransferException(String msg) {
        super(msg);
    }

}
