/*
 * Bundles page check states with a count of restricted pages. The constructors only store values,
 * so the list stays null after the no-argument one.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class JaxbPageScores {

    @XmlElement
    public List<JaxbPageCheckState> pages;

    @XmlElement
    public int restrictedPages;

    public JaxbPageScores() {
    }

    public JaxbPageScores(List<JaxbPageCheckState> pages, int restrictedPages) {
        this.pages = pages;
        this.restrictedPages = restrictedPages;
    }

}
