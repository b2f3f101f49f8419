/*
 * Wraps the check results of pages whose scores were updated, built from a whole list or from a
 * single result.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbScoreUpdates")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbScoreUpdates {

    @XmlElement
    List<JaxbAcrolinxCheckResult> updatedPages = new ArrayList<JaxbAcrolinxCheckResult>();

    public JaxbScoreUpdates(List<JaxbAcrolinxCheckResult> updatedPages) {
        // Replaces the initial empty list with the caller's own list instead of a copy.
        this.updatedPages = updatedPages;
    }

    public JaxbScoreUpdates(JaxbAcrolinxCheckResult updatedPage) {
        // Adds to the list created at the field, so this instance holds exactly one entry.
        this.updatedPages.add(updatedPage);
    }

    @Override
    public String toString() {
        return "JaxbAcrolinxScoreUpdateTaskResult [updatedPages=" + updatedPages + "]";
    }
}
