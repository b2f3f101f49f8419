/*
 * Holds the settings of one space: an enabled flag and a map from a language key and version
 * string to a guidance profile id. Reads go through getGuidanceProfileIds, which never returns
 * null, and setGuidanceProfileId creates the map on first write.
 */
package com.k15t.scroll.acrolinx.model.config;

import java.util.HashMap;
import java.util.Map;

public class SpaceConfig {

    private boolean enabledInSpace;

    private Map<String, String> guidanceProfileIds;

    /**
     * Leaves the map null, so readers see an empty map until a profile id is set.
     */
    public SpaceConfig() {
    }

    public SpaceConfig(boolean enabledInSpace, Map<String, String> guidanceProfileIds) {
        this.enabledInSpace = enabledInSpace;
        this.guidanceProfileIds = guidanceProfileIds;
    }

    @Override
    public String toString() {
        return "SpaceConfig [enabledInSpace=" + enabledInSpace + ", guidanceProfileIds=" + guidanceProfileIds + "]";
    }

    public boolean isEnabledInSpace() {
        return enabledInSpace;
    }

    public void setEnabledInSpace(boolean enabledInSpace) {
        this.enabledInSpace = enabledInSpace;
    }

    public Map<String, String> getGuidanceProfileIds() {
        // The empty map returned here is not stored in the field, so entries put into it are not
        // kept; setGuidanceProfileId is the way to record a mapping.
        if (guidanceProfileIds == null) {
            return new HashMap<>();
        }
        return guidanceProfileIds;
    }

    public void setGuidanceProfileIds(Map<String, String> guidanceProfileIds) {
        this.guidanceProfileIds = guidanceProfileIds;
    }

    /**
     * Returns null when no id is stored for the key, including when the map itself is null.
     */
    public String getGuidanceProfileId(String languageKeyAndVersion) {
        return getGuidanceProfileIds().get(languageKeyAndVersion);
    }

    public void setGuidanceProfileId(String languageKeyAndVersion, String guidanceProfileId) {
        if (guidanceProfileIds == null) {
            guidanceProfileIds = new HashMap<>();
        }

        guidanceProfileIds.put(languageKeyAndVersion, guidanceProfileId);
    }
}
