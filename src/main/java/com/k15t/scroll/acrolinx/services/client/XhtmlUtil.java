/*
 * Turns a page title and body into XHTML fragments for a check. The title becomes an h1 element
 * with id index 0 and the body becomes a div with id index 1, and both ids share one prefix. The
 * body is reparsed by jsoup and written in XML syntax with XHTML escaping, while the title keeps
 * jsoup's default output.
 */
package com.k15t.scroll.acrolinx.services.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Tag;

public class XhtmlUtil {

    private static void putAttribute(Attributes attributes, Attribute attribute) {
        // Attributes.put(Attribute) is looked up reflectively
        try {
            // Wraps any reflection failure in an unchecked RuntimeException, including an
            // exception thrown by put itself.
            Method method = attributes.getClass().getMethod("put", Attribute.class);
            method.invoke(attributes, attribute);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the title in an h1 element with a class and an id.
     */
    public static String getValidXhtmlTitle(String titleContent) {
        String idPrefix = "acrolinx_integration";
        int index = 0;
        Attributes attributes = new Attributes();
        putAttribute(attributes, new Attribute("class", "title"));
        // With prefix "acrolinx_integration" and index 0, the id becomes "acrolinx_integration0".
        putAttribute(attributes, new Attribute("id", idPrefix + index));
        Element titleElement = new Element(Tag.valueOf("h1"), "", attributes);
        // text() sets escaped text content, so any markup in the title is shown literally rather
        // than parsed as elements.
        titleElement.text(titleContent);
        return titleElement.toString();
    }

    /**
     * Wraps the body in a div with an id and outputs it as XHTML.
     */
    public static String getValidXhtmlBody(String bodyContent) {
        String idPrefix = "acrolinx_integration";
        int index = 1;
        Attributes attributes = new Attributes();
        putAttribute(attributes, new Attribute("id", idPrefix + index));
        Element bodyElement = new Element(Tag.valueOf("div"), "", attributes);
        // Unlike the title, append parses the string as HTML, so the body markup becomes child
        // elements of the div.
        bodyElement.append(bodyContent);

        // Parsing wraps the div in html, head and body elements, which is why only the inner html
        // of body is returned.
        Document document = Jsoup.parse(bodyElement.toString());
        // XML syntax makes void tags such as br self-close, so the fragment is well formed.
        document.outputSettings().syntax(Document.OutputSettings.Syntax.xml);
        document.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
        return document.getElementsByTag("body").html();
    }
}
