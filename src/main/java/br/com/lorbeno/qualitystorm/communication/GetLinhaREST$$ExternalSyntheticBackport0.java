/*
 * Declares an empty final class with no fields or methods.
 */
package br.com.lorbeno.qualitystorm.communication;

public final class GetLinhaREST$$ExternalSyntheticBackport0 {}
