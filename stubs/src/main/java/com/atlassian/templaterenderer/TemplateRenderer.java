// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template (a classpath resource such as views/x.vm) with the context to the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
