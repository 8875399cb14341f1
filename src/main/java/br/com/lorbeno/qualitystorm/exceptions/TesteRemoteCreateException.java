package br.com.lorbeno.qualitystorm.exceptions;

/**
 * Checked exception with no message or fields; callers identify it by type.
 */
public class TesteRemoteCreateException extends Exception {
}
