/*
 * Reports one page's status for the UI: whether it is updating, outdated or checked, plus score,
 * report URI and document status. Every field is a reference type, so any of them can be null,
 * unlike the primitives in JaxbPageCheckState. Both constructors only store what they are given
 * and do not check that the flags agree.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbPageStatus")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageStatus {

    @XmlElement
    public Boolean isUpdating;
    @XmlElement
    public Boolean isOutdated;
    @XmlElement
    public Boolean isChecked;
    @XmlElement
    public Integer score;
    @XmlElement
    public String reportUri;
    @XmlElement
    public String documentStatus;

    public JaxbPageStatus() {

    }

    public JaxbPageStatus(Boolean isUpdating, Boolean isOutdated, Boolean isChecked, Integer score, String reportUri, String documentStatus) {
        this.isUpdating = isUpdating;
        this.isOutdated = isOutdated;
        this.isChecked = isChecked;
        this.score = score;
        this.reportUri = reportUri;
        this.documentStatus = documentStatus;
    }

    @Override
    public String toString() {
        // Only the two strings are quoted; the flags and score print bare, and a null prints as
        // null.
        return "JaxbPageStatus{" +
            "isUpdating=" + isUpdating +
            ", isOutdated=" + isOutdated +
            ", isChecked=" + isChecked +
            ", score=" + score +
            ", reportUri='" + reportUri + '\'' +
            ", documentStatus='" + documentStatus + '\'' +
            '}';
    }
}
