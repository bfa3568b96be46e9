/*
 * Renders Velocity templates from a fixed prefix and a name: prefix "card" and name "view" load
 * views/card-view.vm with the given context.
 */
package net.calriro.plugins.conf.util;

import com.atlassian.confluence.util.velocity.VelocityUtils;

import java.util.Map;

public class TemplateRendererUtil
{
    private final String prefix;

    public TemplateRendererUtil(String prefix) {
        this.prefix = prefix;
    }

    public String render(String velocityTemplateName, Map<String, Object> context)
    {
        return VelocityUtils.getRenderedTemplate("views/" + prefix + "-" + velocityTemplateName + ".vm", context);
    }
}
