/*
 * Renders one fixed template view from the flowboard template set, with the given content as its
 * only variable, contentWithHtml. The view is chosen once, at construction.
 */
package net.calriro.plugins.conf.flowboard.notifications;

import com.google.common.collect.Maps;

import java.util.Map;

import net.calriro.plugins.conf.util.TemplateRendererUtil;

public class EventRenderer {
    private final String view;
    private final TemplateRendererUtil templateRendererUtil;

    public EventRenderer(String view) {
        this.view = view;
        this.templateRendererUtil = new TemplateRendererUtil("flowboard");
    }

    public String render(String content) {
        Map<String, Object> context = Maps.newHashMap();
        context.put("contentWithHtml", content);

        return templateRendererUtil.render(view, context);
    }

}
