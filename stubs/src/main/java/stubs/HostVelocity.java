// Stand-in for the host program: Velocity rendering of the plug-ins' views (classpath resources
// such as views/x.vm, found through the thread's context class loader, then this one).
package stubs;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class HostVelocity implements TemplateRenderer {
    private final VelocityEngine engine;

    HostVelocity() {
        Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty("resource.default_encoding", "UTF-8");
        engine = new VelocityEngine(properties);
        engine.init();
    }

    /** The template rendered with the context. */
    public String render(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        merge(templateName, context, out);
        return out.toString();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        merge(templateName, context, writer);
        writer.flush();
    }

    private void merge(String templateName, Map<String, Object> context, Writer writer) {
        Template template = engine.getTemplate(templateName, "UTF-8");
        template.merge(new VelocityContext(new HashMap<>(context)), writer);
    }
}
