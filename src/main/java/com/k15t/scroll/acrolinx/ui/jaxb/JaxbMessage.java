/*
 * Carries a title and a message text for the UI. The no-argument constructor serves JAXB, and the
 * other stores both strings as given.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbMessage")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbMessage {

    @XmlElement
    public String title;

    @XmlElement
    public String message;

    public JaxbMessage() {
    }

    public JaxbMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public String toString() {
        // Both values are wrapped in single quotes, so a null prints as 'null'.
        return "JaxbMessage{" +
            "title='" + title + '\'' +
            ", message='" + message + '\'' +
            '}';
    }
}
