/*
 * Callback that delivers the list of finished output entries.
 */
package kr.co.galbenix.converter.listener;

import java.util.ArrayList;

import kr.co.galbenix.converter.data.OutputData;

public interface IOutputFilesListener {
    void onResult(ArrayList<OutputData> output);
}
