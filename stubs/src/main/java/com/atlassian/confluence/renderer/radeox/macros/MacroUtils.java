// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.filters.ServletContextThreadLocal;

import java.util.HashMap;
import java.util.Map;

public final class MacroUtils {
    private MacroUtils() {
    }

    /** A new Velocity context holding what every view may use: the base URL, request and user. */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("baseUrl", GeneralUtil.getGlobalSettings().getBaseUrl());
        context.put("req", ServletContextThreadLocal.getRequest());
        context.put("remoteUser", AuthenticatedUserThreadLocal.get());
        return context;
    }
}
