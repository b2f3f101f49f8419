/*
 * Represents a guidance profile as id, name and language for the UI. It can be built empty for
 * JAXB, from an id alone, from all three values, or from a client profile.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.AcrolinxGuidanceProfile;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbGuidanceProfile")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbGuidanceProfile {

    @XmlElement
    public String id;

    @XmlElement
    public String name;

    @XmlElement
    public String language;

    public JaxbGuidanceProfile() {
    }

    /**
     * Name and language stay null here.
     */
    public JaxbGuidanceProfile(String id) {
        this.id = id;
    }

    public JaxbGuidanceProfile(String id, String name, String language) {
        this.id = id;
        this.name = name;
        this.language = language;
    }

    public JaxbGuidanceProfile(AcrolinxGuidanceProfile original) {
        this.id = original.getId();
        this.name = original.getName();
        // The client profile's locale fills the language field.
        this.language = original.getLocale();
    }
}
