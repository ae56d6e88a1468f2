/*
 * Stores a config group name as a prefixed tag in a tag set and reads it back out.
 */
package com.aerospike.cirya.container;

import java.util.Set;

import javax.inject.Singleton;

@Singleton
public class ConfigGroupTagger {

    private static final String CONFIG_GROUP_TAG_PREFIX = "_cirya_cgroup_";

    public void addConfigGroupTag(String configGroup, Set<String> tags) {

        tags.add(CONFIG_GROUP_TAG_PREFIX + configGroup);
    }

    public String getConfigGroup(Set<String> tags) {

        // With several group tags, the set's iteration order picks the result, and with none the
        // method returns null.
        for (String tag : tags) {
            if (tag.startsWith(CONFIG_GROUP_TAG_PREFIX)) {
                return tag.replaceFirst(CONFIG_GROUP_TAG_PREFIX, "");
            }
        }

        return null;
    }

}
