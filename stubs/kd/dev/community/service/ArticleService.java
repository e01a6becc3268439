/*
 * Stand-in for the developer community's article source. It serves the articles of a knowledge
 * group from the folder in system property community.article.dir: one sub-folder per group number,
 * one file per article (file name without extension = article number, first markdown heading or
 * first line = title, whole text = content); files in the group's "qa" sub-folder are Q&A posts.
 */
package kd.dev.community.service;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArticleService {
    public List<Map<String, Object>> listArticles(String groupNumber) {
        List<Map<String, Object>> articles = new ArrayList<>();
        String root = System.getProperty("community.article.dir");
        if (root != null) {
            File group = new File(root, groupNumber);
            read(group, false, articles);
            read(new File(group, "qa"), true, articles);
        }
        return articles;
    }

    private static void read(File folder, boolean qa, List<Map<String, Object>> articles) {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String content;
            try {
                content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String name = file.getName();
            Map<String, Object> article = new HashMap<>();
            article.put("number", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            article.put("title", title(content));
            article.put("content", content);
            article.put("qa", qa);
            articles.add(article);
        }
    }

    private static String title(String content) {
        String first = null;
        for (String line : content.split("\\R")) {
            if (line.startsWith("#")) {
                return line.replaceFirst("^#+", "").trim();
            }
            if (first == null && !line.isBlank()) {
                first = line.trim();
            }
        }
        return first == null ? "" : first;
    }
}
