/*
 * Collects the files of one folder. FileFilter fills id, name and path through the setters and
 * appends files one by one with addFile.
 */
package kr.co.galbenix.converter.filter.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A folder and the files found in it. Two entries with the same path are the same folder, so
 * equals and hashCode look at the path only.
 */
public class Directory<T extends BaseFile> {
    public String id;
    public String name;
    public String path;
    /**
     * getFiles returns this list itself and not a copy, so a caller's changes show in the
     * directory.
     */
    public List<T> files = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<T> getFiles() {
        return files;
    }

    public void addFile(T file) {
        files.add(file);
    }

    @Override
    public boolean equals(Object o) {
        // id and name play no part, so two directories with the same path and different ids are
        // equal. A null path equals only another null path.
        return (o instanceof Directory) && Objects.equals(path, ((Directory<?>) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }
}
