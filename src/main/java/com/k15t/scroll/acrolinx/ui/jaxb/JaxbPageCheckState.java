/*
 * Describes one page's check state for the UI in one of three forms, each made by a static factory
 * around a private constructor: checked with score, report URI and status; outdated; or not
 * checked. The two flags start false, so a checked page has both false, and each other factory
 * sets exactly one of them. Status is kept as a string, which is null when the given status is
 * null.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.model.check.DocumentStatus;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbPageCheckState")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageCheckState {

    @XmlElement
    boolean outdated;

    @XmlElement
    boolean notChecked;

    @XmlElement
    long pageId;
    @XmlElement
    String pageTitle;
    @XmlElement
    int score;

    @XmlElement
    String reportUri;

    @XmlElement
    String documentStatus;

    private JaxbPageCheckState(long pageId, String pageTitle, int score, String reportUri, String documentStatus) {
        this.pageId = pageId;
        this.pageTitle = pageTitle;
        this.score = score;
        this.reportUri = reportUri;
        this.documentStatus = documentStatus;
    }

    public static JaxbPageCheckState checked(long pageId, String pageTitle, int score, String reportUri, DocumentStatus documentStatus) {
        return new JaxbPageCheckState(pageId, pageTitle, score, reportUri, documentStatus != null ? documentStatus.toString() : null);
    }

    public static JaxbPageCheckState outdated(long pageId, String pageTitle) {
        // Outdated pages carry no result: score -1 marks the missing value, and the URI and status
        // stay null.
        JaxbPageCheckState result = new JaxbPageCheckState(pageId, pageTitle, -1, null, null);
        result.outdated = true;
        return result;
    }

    public static JaxbPageCheckState notChecked(long pageId, String pageTitle) {
        // Uses the same placeholders as outdated; only the flag set differs.
        JaxbPageCheckState result = new JaxbPageCheckState(pageId, pageTitle, -1, null, null);
        result.notChecked = true;
        return result;
    }

    @Override
    public String toString() {
        return "JaxbPageCheckState [outdated=" + outdated + ", notChecked=" + notChecked + ", pageId=" + pageId + ", pageTitle=" + pageTitle + ", score="
            + score + ", reportUri=" + reportUri + ", documentStatus=" + documentStatus + "]";
    }
}
