/*
 * Holds validation errors for the UI in two lists: general errors, each a message key with
 * parameters, and field errors that pair a field name with one such keyed error. The no-argument
 * constructors let JAXB build instances when reading. The other constructors only store what they
 * are given, so either list may be null or empty.
 */
package com.k15t.scroll.acrolinx.ui.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="JaxbFieldErrors")
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbFieldErrors {

    @XmlElement
    public List<JaxbI18nError> generalErrors;

    @XmlElement
    public List<JaxbFieldError> fieldErrors;

    public JaxbFieldErrors() {
    }

    public JaxbFieldErrors(List<JaxbI18nError> generalErrors, List<JaxbFieldError> fieldErrors) {
        this.generalErrors = generalErrors;
        this.fieldErrors = fieldErrors;
    }

    @XmlRootElement(name="I18nError")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class JaxbI18nError {
        @XmlElement
        public String key;

        @XmlElement
        public String[] params;

        public JaxbI18nError() {
        }

        /**
         * Params is varargs, so a call with only a key stores an empty array, not null.
         */
        public JaxbI18nError(String key, String... params) {
            this.key = key;
            this.params = params;
        }
    }

    @XmlRootElement(name="JaxbFieldError")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class JaxbFieldError {
        @XmlElement
        public String fieldName;

        @XmlElement
        public JaxbI18nError error;

        public JaxbFieldError() {
        }

        public JaxbFieldError(String fieldName, JaxbI18nError error) {
            this.fieldName = fieldName;
            this.error = error;
        }
    }
}
