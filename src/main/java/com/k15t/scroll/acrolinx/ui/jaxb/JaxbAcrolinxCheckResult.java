/*
 * Flattens a client check result into a JAXB-bound object for the UI. The constructor copies page
 * id, checked version and score from the result, takes the report URI from its second argument,
 * and keeps the document status as a string. With access type NONE, only the annotated fields are
 * bound.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import com.k15t.scroll.acrolinx.services.client.AcrolinxCheckResult;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbAcrolinxCheckResult")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbAcrolinxCheckResult {

    @XmlElement
    long pageId;

    @XmlElement
    int checkedVersion;

    @XmlElement
    int score;

    @XmlElement
    String reportUri;

    @XmlElement
    String documentStatus;

    public JaxbAcrolinxCheckResult(AcrolinxCheckResult result, String fullReportUri) {
        this.pageId = result.getConfluencePageId();
        this.checkedVersion = result.getCheckedVersion();
        this.score = result.getScore();
        this.reportUri = fullReportUri;
        // A null status stays null rather than failing on toString.
        this.documentStatus = result.getDocumentStatus() != null ? result.getDocumentStatus().toString() : null;
    }

    @Override
    public String toString() {
        return "JaxbAcrolinxCheckResult [pageId=" + pageId + ", checkedVersion=" + checkedVersion + ", score=" + score + ", reportUri=" + reportUri
            + ", documentStatus=" + documentStatus + "]";
    }
}
