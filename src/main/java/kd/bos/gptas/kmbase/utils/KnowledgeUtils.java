/*
 * Maps between the file types of the knowledge config and file extensions: the extensions a
 * config type stands for, and the split type that suits an attachment's extension.
 */
package kd.bos.gptas.kmbase.utils;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeUtils {

    public static List<String> getExtByFileType(List<String> fileTypes) {
        List<String> exts = new ArrayList<>(16);
        if (fileTypes == null) {
            return exts;
        }
        for (String fileType : fileTypes) {
            if ("word".equals(fileType)) {
                exts.add("doc");
                exts.add("docx");
            } else {
                exts.add(fileType);
            }
        }
        return exts;
    }

    public static String getSplitTypeByExtention(String ext, boolean qa) {
        switch (ext) {
            case "xls":
            case "xlsx":
                return qa ? "qa" : "excel";
            case "java":
                return "java";
            case "ts":
                return "kingscript";
            default:
                return "common";
        }
    }
}
