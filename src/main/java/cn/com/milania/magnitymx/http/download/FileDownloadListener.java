/*
 * Download callbacks: start, progress as count out of total, finish, or failure with a message.
 */
package cn.com.milania.magnitymx.http.download;

public interface FileDownloadListener {

    void onStart();

    void onProgress(long count, long total);

    void onFinish();

    void onFail(String error);
}
