/*
 * Guice module that provides the absolute path of the config file as a singleton string bound
 * under CONFIG_FILE_PATH_ANNOTATION. It walks the working directory and all of its subdirectories,
 * keeps regular files whose name exactly equals one of three accepted names, and sorts them.
 * Candidates under a src directory come first, then files with fewer path segments, then YAML
 * before JSON. The first candidate wins. If there is no candidate, provisioning fails with a
 * RuntimeException.
 */
package com.aerospike.cirya.config;

import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.strandls.alchemy.inject.AlchemyModule;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Singleton;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

@AlchemyModule(AlchemyModule.Environment.All)
public class CiryaConfigFilePathModule extends AbstractModule {

    /**
     * Matching is by exact, case-sensitive file name, so "Cirya.yml" is not found.
     */
    private static final List<String> CONFIG_FILES = ImmutableList.of("cirya.yml", "cirya.yaml", "cirya.conf.json");

    @Override
    protected void configure() {
    }

    @Provides
    @Named(CiryaConfig.CONFIG_FILE_PATH_ANNOTATION)
    @Singleton
    private String getConfigPath() {
        // An empty relative path resolves against the process working directory, so the search
        // root is wherever the program was started.
        File currentDir = new File("").getAbsoluteFile();
        String currentDirPath = currentDir.getAbsolutePath();
        List<File> files = FileUtils.listFiles(currentDir, new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                return CONFIG_FILES.contains(file.getName());
            }

            @Override
            public boolean accept(File dir, String name) {
                return CONFIG_FILES.contains(name);
            }
        }, new IOFileFilter() {
            @Override
            public boolean accept(File file) {
                return true;
            }

            @Override
            public boolean accept(File dir, String name) {
                return true;
            }
        }).stream().filter(f -> f.isFile() && CONFIG_FILES.contains(f.getName()))
                .sorted((f1, f2) -> {
                    // The working-directory prefix is stripped first, so a "src" segment only
                    // counts below the root. With root /w, /w/a/src/main/cirya.yml becomes
                    // /a/src/main/cirya.yml and counts as in src.
                    boolean f1InSrc = f1.getAbsolutePath().startsWith(currentDirPath) &&
                            f1.getAbsolutePath().replace(currentDirPath, "").contains(File.separator + "src" + File.separator);
                    boolean f2InSrc = f2.getAbsolutePath().startsWith(currentDirPath) &&
                            f2.getAbsolutePath().replace(currentDirPath, "").contains(File.separator + "src" + File.separator);
                    if (f1InSrc != f2InSrc) {
                        return f1InSrc ? -1 : 1;
                    }
                    // Compares segment counts of the relative paths. /cirya.yml splits into 2
                    // parts and /sub/cirya.yml into 3, so the shallower file sorts first.
                    int distanceFromRootDiff = f1.getAbsolutePath().replace(currentDirPath, "").split(Pattern.quote(File.separator)).length -
                            f2.getAbsolutePath().replace(currentDirPath, "").split(Pattern.quote(File.separator)).length;
                    if (distanceFromRootDiff != 0) {
                        return distanceFromRootDiff;
                    }
                    // prefer yml
                    boolean f1IsYaml = f1.getName().endsWith(".yml") || f1.getName().endsWith(".yaml");
                    boolean f2IsYaml = f2.getName().endsWith(".yml") || f2.getName().endsWith(".yaml");
                    // On a full tie the comparator returns 0, and the stable sort keeps the order
                    // in which the listing returned the files.
                    if (f1IsYaml == f2IsYaml) {
                        return 0;
                    }
                    return f1IsYaml ? -1 : 1;
                })
                .collect(Collectors.toList());

        if (files.isEmpty()) {
            throw new RuntimeException("cirya config file not found.");
        }
        // The best-ranked candidate after sorting.
        return files.iterator().next().getAbsolutePath();
    }
}
