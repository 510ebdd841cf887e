/*
 * Receives finished responses tagged with their action constant, plus upload progress percentages.
 */
package cn.com.milania.magnitymx.server;

public interface MagHttpCallback
{
    // action: 参照MagHttpClientInterface定义的ACTION_值；不同的action将由不同的回调来处理；
    void onResponse(ServerResponse response, int action);
    // progress100: 进度百分比 0~100（主要用于文件上传）
    void onProgressUpdate(double progress100);
}
