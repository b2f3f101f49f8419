/*
 * Carries a message's severity, text and optional stack trace in JAXB-bound fields, built either
 * from a Throwable or from a text and severity.
 */
package com.k15t.scroll.acrolinx.services.task.scm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * JAXB wrapper for {@link StatusMessage}
 */
@XmlRootElement(name = "JaxbMessage")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbMessage {

    @XmlElement
    StatusMessage.Severity severity;
    @XmlElement
    String message;
    @XmlElement
    String stackTrace;

    public JaxbMessage() {
    }

    /**
     * Always Error severity; the stack trace comes from commons-lang ExceptionUtils and includes
     * nested causes. A null Throwable fails at t.getMessage().
     */
    public JaxbMessage(Throwable t) {
        this.severity = StatusMessage.Severity.Error;

        // Use message if one is available, otherwise the class name
        if (StringUtils.isNotBlank(t.getMessage())) {
            this.message = t.getMessage();
        } else {
            // For an anonymous or local class getCanonicalName() returns null, leaving message
            // null.
            this.message = t.getClass().getCanonicalName();
        }
        this.stackTrace = ExceptionUtils.getFullStackTrace(t);
    }

    /**
     * Leaves stackTrace null.
     */
    public JaxbMessage(String message, StatusMessage.Severity severity) {
        this.message = message;
        this.severity = severity;
    }

    @Override
    public String toString() {
        return "JaxbMessage{" +
                "message='" + message + '\'' +
                ", severity=" + severity +
                '}';
    }
}
