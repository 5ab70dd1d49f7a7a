/*
 * Callback reporting a selection state change together with its value.
 */
package kr.co.galbenix.converter.listener;

public interface OnSelectStateListener<T> {
    void OnSelectStateChanged(boolean viewState, T value);
}
