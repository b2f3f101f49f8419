/*
 * Converts a space configuration to and from its JAXB form: an enabled flag plus a list of
 * language-to-profile-id pairs. The constructor turns each map entry into one pair, and
 * toSpaceConfig rebuilds the map from the list.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.model.config.SpaceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbSpaceConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbSpaceConfig {

    @XmlElement
    public boolean enabledInSpace;

    @XmlElement
    public List<JaxbLanguageGuidanceProfile> guidanceProfiles;

    public JaxbSpaceConfig() {
    }

    public JaxbSpaceConfig(SpaceConfig spaceConfig) {
        this.enabledInSpace = spaceConfig.isEnabledInSpace();
        this.guidanceProfiles = new ArrayList<JaxbLanguageGuidanceProfile>();
        // List order follows the map's entry order.
        for (Map.Entry<String, String> it : spaceConfig.getGuidanceProfileIds().entrySet()) {
            this.guidanceProfiles.add(new JaxbLanguageGuidanceProfile(it.getKey(), it.getValue()));
        }
    }

    public SpaceConfig toSpaceConfig() {
        Map<String, String> guidanceProfileIds = new HashMap<String, String>();
        // A null list, as left by the no-argument constructor, yields an empty map.
        if (guidanceProfiles != null) {
            for (JaxbLanguageGuidanceProfile it : guidanceProfiles) {
                // A repeated language overwrites the earlier entry, so the last pair wins.
                guidanceProfileIds.put(it.language, it.guidanceProfileId);
            }
        }
        return new SpaceConfig(enabledInSpace, guidanceProfileIds);
    }
}
