/*
 * Carries the global settings as three strings: server URL, SSO password and groups, each stored
 * as given. With access type NONE, only the annotated public fields are bound, so the getters add
 * no XML elements and serve only Java callers.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbGlobalConfig")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbGlobalConfig {
    @XmlElement
    public String serverUrl;

    @XmlElement
    public String ssoPassword;

    @XmlElement
    public String groups;

    public JaxbGlobalConfig() {
    }

    public JaxbGlobalConfig(String serverUrl, String ssoPassword, String groups) {
        this.serverUrl = serverUrl;
        this.ssoPassword = ssoPassword;
        this.groups = groups;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getSsoPassword() {
        return ssoPassword;
    }

    public String getGroups() {
        return groups;
    }
}
