/*
 * Callback receiving progress counts against a total, tagged with an id and a message.
 */
package br.com.lorbeno.qualitystorm.communication.base;

public interface RESTProgressListener {
    public void onProgress(int progressId, int total, int count, String message);
}
