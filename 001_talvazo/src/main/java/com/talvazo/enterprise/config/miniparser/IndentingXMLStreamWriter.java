package com.talvazo.enterprise.config.miniparser;

import javax.xml.stream.XMLStreamWriter;

/**
 * Writes each element on its own line, indented by its depth, so a rewritten configuration file
 * stays readable.
 */
public class IndentingXMLStreamWriter extends com.sun.xml.txw2.output.IndentingXMLStreamWriter {

    public IndentingXMLStreamWriter(XMLStreamWriter writer) {
        super(writer);
    }
}
