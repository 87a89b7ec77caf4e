/*
 * Holds the description of one upload file as string pairs under fixed keys. toArrays flattens
 * them into parallel key and value arrays for HttpRequest.setPostFile. The constructors and
 * chaining setters only fill the map, and its contents are read when the file is attached.
 */
package com.garsadex.ssl.service.https;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 要上传的文件信息
 */
public class FileInfo {
    private static final String FILE_PATH = "file.pathname";
    private static final String FILE_TYPE = "file.type";
    private static final String FILE_PART = "file.part";
    private static final String FILE_EXTRA_BODY = "file.extrabody";

    private final Map<String, String> mMap = new HashMap<String, String>(3);

    /**
     * @param file 要上传的文件
     * @param body 文件附加信息
     * @param type 文件MIME类型
     * @param part 表单项的name属性
     */
    public FileInfo(File file, String body, String type, String part) {
        // Stores the absolute path, so a null file throws NullPointerException. The shorter
        // constructors leave the other keys out, while a setter given null adds its key and
        // toArrays later sends it as an empty value.
        mMap.put(FILE_PATH, file.getAbsolutePath());
        mMap.put(FILE_EXTRA_BODY, body);
        mMap.put(FILE_TYPE, type);
        mMap.put(FILE_PART, part);
    }

    /**
     * @param file 要上传的文件
     * @param body 文件附加信息
     */
    public FileInfo(File file, String body) {
        mMap.put(FILE_PATH, file.getAbsolutePath());
        mMap.put(FILE_EXTRA_BODY, body);
    }

    /**
     * @param file 要上传的文件
     */
    public FileInfo(File file) {
        mMap.put(FILE_PATH, file.getAbsolutePath());
    }

    /**
     * @param body 文件附加信息
     */
    public FileInfo setBody(String body) {
        mMap.put(FILE_EXTRA_BODY, body);
        return this;
    }

    /**
     * @param type 文件MIME类型
     */
    public FileInfo setMimeType(String type) {
        mMap.put(FILE_TYPE, type);
        return this;
    }

    /**
     * @param part 表单项的name属性
     */
    public FileInfo setFileBoundary(String part) {
        mMap.put(FILE_PART, part);
        return this;
    }

    /**
     * Index i of both arrays comes from the same entry, in HashMap iteration order. Example: path
     * "/a" with type set to null yields keys {path, type} and values {"/a", ""} in some order.
     */
    String[][] toArrays() {
        String[] keys = new String[mMap.size()];
        String[] values = new String[mMap.size()];

        int i = 0;
        for (Map.Entry<String, String> e : mMap.entrySet()) {
            keys[i] = e.getKey();
            values[i] = e.getValue();
            if (values[i] == null) {
                values[i] = "";
            }
            ++i;
        }
        return new String[][] {keys, values};
    }


}
