/*
 * Callbacks that report conversion progress, then success or failure per item.
 */
package kr.co.galbenix.converter.listener;

public interface IConvertingListener {
    void onProgress(int progress);
    void onFinished(int index, String output, long time);
    void onFail(int index, String output, long time);
}
