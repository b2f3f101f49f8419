/*
 * Pairs a language with a guidance profile id, one entry of a space's mapping. JaxbSpaceConfig
 * turns each map entry into one of these and back.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbLanguageGuidanceProfile")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbLanguageGuidanceProfile {

    @XmlElement
    public String language;

    @XmlElement
    public String guidanceProfileId;

    public JaxbLanguageGuidanceProfile() {
    }

    public JaxbLanguageGuidanceProfile(String language, String guidanceProfileId) {
        this.language = language;
        this.guidanceProfileId = guidanceProfileId;
    }
}
