package kr.co.galbenix.converter.listener;

import kr.co.galbenix.converter.filter.entity.Directory;

/**
 * Folder selected from selector listener
 */

public interface IFolderSelectedListener {
    /**
     * Receives the Directory entry the user picked.
     */
    void onFolderSelected(Directory item);
}
