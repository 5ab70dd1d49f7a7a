/*
 * Declares the one method through which FileFilter's loader callbacks deliver the folders they
 * grouped, each holding its files in cursor order.
 */
package kr.co.galbenix.converter.filter.callback;

import java.util.List;

import kr.co.galbenix.converter.filter.entity.BaseFile;
import kr.co.galbenix.converter.filter.entity.Directory;

/**
 * Receives the folders found by FileFilter, each with its files, on the main thread.
 */
public interface FilterResultCallback<T extends BaseFile> {
    void onResult(List<Directory<T>> directories);
}
