// Stand-in for the host program: macros of storage-format bodies (ac:structured-macro elements),
// read and rewritten with jsoup's XML parser.
package stubs;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.nodes.CDataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;

public final class HostXhtmlContent implements XhtmlContent {
    private static final String MACRO = "ac:structured-macro";
    private static final String PARAMETER = "ac:parameter";
    private static final String RICH_BODY = "ac:rich-text-body";
    private static final String PLAIN_BODY = "ac:plain-text-body";

    private static Document parse(String storageFormat) {
        Document document = Jsoup.parse(storageFormat == null ? "" : storageFormat, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml).escapeMode(Entities.EscapeMode.xhtml);
        return document;
    }

    /** The macro of an ac:structured-macro element: its parameters as text, its body as written. */
    public static MacroDefinition read(Element macro) {
        Map<String, String> parameters = new LinkedHashMap<>();
        String body = null;
        String bodyType = null;
        for (Element child : macro.children()) {
            if (child.tagName().equals(PARAMETER)) {
                parameters.put(child.attr("ac:name"), child.text());
            } else if (child.tagName().equals(RICH_BODY)) {
                body = child.html();
                bodyType = "rich";
            } else if (child.tagName().equals(PLAIN_BODY)) {
                body = child.wholeText();
                bodyType = "plain";
            }
        }
        MacroDefinition definition = new MacroDefinition(macro.attr("ac:name"), parameters, body, bodyType);
        definition.setMacroId(macro.hasAttr("ac:macro-id") ? macro.attr("ac:macro-id") : null);
        definition.setSchemaVersion(macro.hasAttr("ac:schema-version") ? macro.attr("ac:schema-version") : null);
        return definition;
    }

    /** Writes the definition into the element; parameters and body that did not change stay as written. */
    private static void write(Element macro, MacroDefinition definition) {
        MacroDefinition before = read(macro);
        macro.attr("ac:name", definition.getName());
        if (definition.getMacroId() != null) {
            macro.attr("ac:macro-id", definition.getMacroId());
        }
        if (definition.getSchemaVersion() != null) {
            macro.attr("ac:schema-version", definition.getSchemaVersion());
        }
        Map<String, Element> oldParameters = new HashMap<>();
        for (Element child : new ArrayList<>(macro.children())) {
            if (child.tagName().equals(PARAMETER)) {
                oldParameters.put(child.attr("ac:name"), child);
                child.remove();
            }
        }
        List<Element> parameters = new ArrayList<>();
        definition.getParameters().forEach((name, value) -> {
            Element parameter = oldParameters.get(name);
            if (parameter == null || !parameter.text().equals(value)) {
                parameter = new Element(PARAMETER).attr("ac:name", name).text(value == null ? "" : value);
            }
            parameters.add(parameter);
        });
        macro.insertChildren(0, parameters);
        if (Objects.equals(before.getBodyType(), definition.getBodyType()) && Objects.equals(before.getBodyText(), definition.getBodyText())) {
            return;
        }
        macro.children().stream().filter(child -> child.tagName().equals(RICH_BODY) || child.tagName().equals(PLAIN_BODY)).forEach(Element::remove);
        if ("rich".equals(definition.getBodyType())) {
            macro.appendElement(RICH_BODY).html(definition.getBodyText() == null ? "" : definition.getBodyText());
        } else if ("plain".equals(definition.getBodyType())) {
            macro.appendElement(PLAIN_BODY).appendChild(new CDataNode(definition.getBodyText() == null ? "" : definition.getBodyText()));
        }
    }

    @Override
    public void handleMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionHandler handler) {
        for (Element macro : parse(storageFormat).getElementsByTag(MACRO)) {
            handler.handle(read(macro));
        }
    }

    @Override
    public String updateMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionUpdater updater) {
        Document document = parse(storageFormat);
        for (Element macro : document.getElementsByTag(MACRO)) {
            MacroDefinition updated = updater.update(read(macro));
            if (updated != null) {
                write(macro, updated);
            }
        }
        return document.html();
    }
}
