// Stand-in for the Confluence host program: pages created, updated and viewed over HTTP.
package stubs.web;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.Host;
import stubs.HostPermissions;
import stubs.HostXhtmlContent;

/**
 * POST /pages (form or JSON fields spaceKey, title, body in storage format) creates the page or
 * updates the one of that title in the space, and answers its id; an optional field restrictedTo
 * (user names, comma-separated, empty = none) sets who alone may view and edit it. GET /pages/{id} shows the page with
 * each macro of its body run through its xhtml-macro class (outputType=display|preview|pdf|email,
 * default display); GET /pages/{id}?format=storage gives the stored body as it is.
 */
public class PagesServlet extends HttpServlet {
    private static final Logger LOGGER = LoggerFactory.getLogger(PagesServlet.class);
    private static final Pattern PLACEHOLDER = Pattern.compile("<stubs-macro n=\"(\\d+)\"\\s*(?:/>|></stubs-macro>)");

    private final Map<String, Macro> macros;

    public PagesServlet(Map<String, Macro> macros) {
        this.macros = macros;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String spaceKey, title, body, restrictedTo;
        if (request.getContentType() != null && request.getContentType().startsWith("application/json")) {
            JsonNode json = new ObjectMapper().readTree(request.getInputStream());
            spaceKey = json.path("spaceKey").asText(null);
            title = json.path("title").asText(null);
            body = json.path("body").asText("");
            restrictedTo = json.path("restrictedTo").asText(null);
        } else {
            spaceKey = request.getParameter("spaceKey");
            title = request.getParameter("title");
            body = request.getParameter("body");
            restrictedTo = request.getParameter("restrictedTo");
        }
        if (spaceKey == null || spaceKey.isEmpty() || title == null || title.isEmpty()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "spaceKey and title are required");
            return;
        }
        // Pages are saved by space key and title, with no version number. Confluence's content
        // REST API instead refuses a second page with the same title in a space, and needs the
        // next version number to update a page.
        Page page = Host.get().savePage(spaceKey, title, body);
        if (restrictedTo != null) {
            Host.get().service(HostPermissions.class).restrict(page.getId(), Arrays.stream(restrictedTo.split(","))
                    .map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toSet()));
        }
        response.setContentType("text/plain");
        response.getWriter().print(page.getId());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Page page = null;
        try {
            page = Host.get().page(Long.parseLong(request.getPathInfo() == null ? "" : request.getPathInfo().substring(1)));
        } catch (NumberFormatException e) {
            // no such page
        }
        if (page == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (!Host.get().service(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        response.setCharacterEncoding("UTF-8");
        if ("storage".equals(request.getParameter("format"))) {
            response.setContentType("application/xml");
            response.getWriter().print(page.getBodyAsString());
            return;
        }
        String outputType = request.getParameter("outputType");
        String html = render(page, outputType == null ? "display" : outputType);
        response.setContentType("text/html");
        // The page comes back in a bare HTML shell with only its title and heading. Confluence
        // puts a header, navigation and scripts around page content, and none of these appear
        // here.
        response.getWriter().print("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Entities.escape(page.getTitle())
                + "</title></head>\n<body data-page-id=\"" + page.getId() + "\" data-space-key=\"" + Entities.escape(page.getSpaceKey())
                + "\">\n<h1>" + Entities.escape(page.getTitle()) + "</h1>\n" + html + "\n</body></html>\n");
    }

    /** The body with each structured macro, innermost first, replaced by its macro's output. */
    private String render(Page page, String outputType) {
        Document document = Jsoup.parse(page.getBodyAsString(), "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        List<Element> found = new ArrayList<>(document.select("ac|structured-macro"));
        Collections.reverse(found);
        ConversionContext conversionContext = new DefaultConversionContext(new PageContext(page, outputType));
        List<String> outputs = new ArrayList<>();
        for (Element element : found) {
            MacroDefinition definition = HostXhtmlContent.read(element);
            String name = definition.getName();
            String body = definition.getBodyText() == null ? "" : "rich".equals(definition.getBodyType())
                    ? fill(definition.getBodyText(), outputs) : definition.getBodyText();
            String output;
            Macro macro = macros.get(name);
            try {
                // An unknown macro gives a plain error div here, where Confluence shows its own
                // unknown-macro placeholder.
                output = macro == null ? error("Unknown macro: " + name) : macro.execute(definition.getParameters(), body, conversionContext);
            } catch (MacroExecutionException e) {
                output = error(e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.error("Error rendering macro {} on page {}", name, page.getId(), e);
                output = error("Error rendering macro '" + name + "' : " + e);
            }
            element.replaceWith(new Element("stubs-macro").attr("n", String.valueOf(outputs.size())));
            outputs.add(output);
        }
        return fill(document.outerHtml(), outputs);
    }

    private static String fill(String html, List<String> outputs) {
        Matcher matcher = PLACEHOLDER.matcher(html);
        StringBuilder filled = new StringBuilder();
        while (matcher.find())
            matcher.appendReplacement(filled, Matcher.quoteReplacement(Objects.toString(outputs.get(Integer.parseInt(matcher.group(1))), "")));
        matcher.appendTail(filled);
        return filled.toString();
    }

    private static String error(String message) {
        return "<div class=\"error\">" + Entities.escape(String.valueOf(message)) + "</div>";
    }
}
