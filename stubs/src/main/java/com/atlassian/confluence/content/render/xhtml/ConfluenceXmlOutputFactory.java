// Stand-in for the host program's API: only the members the plug-ins call.
package com.atlassian.confluence.content.render.xhtml;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** Makes XML stream writers through the wrapped factory. */
public class ConfluenceXmlOutputFactory {
    private final XMLOutputFactory factory;

    public ConfluenceXmlOutputFactory(XMLOutputFactory factory) {
        this.factory = factory;
    }

    public XMLStreamWriter createXMLStreamWriter(Writer out) throws XMLStreamException {
        return factory.createXMLStreamWriter(out);
    }

    public XMLStreamWriter createXMLStreamWriter(OutputStream out) throws XMLStreamException {
        return factory.createXMLStreamWriter(out, "UTF-8");
    }
}
