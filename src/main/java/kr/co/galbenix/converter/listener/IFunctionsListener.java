/*
 * Callbacks for picking a function type and setting speed, cut range and other options.
 */
package kr.co.galbenix.converter.listener;

public interface IFunctionsListener {
    void onFuncType(int type);
    void onSpeed(float speed);
    void onVolume();
    void onCutter(int start, int end, boolean is_modify);
    void onID3tag();
    void onImageSelect();
    void onAdvanced();
    void onConverting();
}
