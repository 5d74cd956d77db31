package unnamed;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses XML text into a DOM without namespace awareness, so elements are found by their plain
 * names ("manifest", "item").
 */
public class XmlParser {

    public Document parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            // Any parser setup or parse failure, an IOException included, is rethrown as
            // IllegalArgumentException.
            throw new IllegalArgumentException("not well-formed XML", e);
        }
    }
}
