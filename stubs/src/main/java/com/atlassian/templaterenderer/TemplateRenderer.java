/*
 * A class here; Atlassian's TemplateRenderer is an interface, which also offers renderFragment.
 */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Stand-in for Atlassian's template renderer: renders a Velocity template from the classpath.
 */
public class TemplateRenderer {

    private final VelocityEngine velocityEngine = new VelocityEngine();

    public TemplateRenderer() {
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        velocityEngine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        velocityEngine.getTemplate(templateName, "UTF-8").merge(new VelocityContext(context), writer);
        writer.flush();
    }
}
