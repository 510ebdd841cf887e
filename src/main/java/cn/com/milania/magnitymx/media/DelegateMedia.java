/*
 * Callbacks for recording start, recording stop and capture events.
 */
package cn.com.milania.magnitymx.media;

public interface DelegateMedia {
    void onRecordingStart();
    void onRecordingStop();
    void onCapture();
}
