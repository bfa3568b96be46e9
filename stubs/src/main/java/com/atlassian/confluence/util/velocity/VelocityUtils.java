// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.util.velocity;

import java.util.Map;

import stubs.Host;
import stubs.HostVelocity;

public final class VelocityUtils {
    private VelocityUtils() {
    }

    /** The template (a classpath resource such as views/x.vm) rendered with the context. */
    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        return Host.get().service(HostVelocity.class).render(templateName, context);
    }
}
