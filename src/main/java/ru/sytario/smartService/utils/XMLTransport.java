package ru.sytario.smartService.utils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import ru.sytario.common.data.HTTPTransport;
import ru.sytario.common.data.ResponseObject;

/**
 * Fetches the ad servers' answers and reads their XML.
 */
public class XMLTransport {
    private static XMLTransport self;
    private final HTTPTransport transport = new HTTPTransport();

    public static XMLTransport getInstance() {
        if (self == null) self = new XMLTransport();
        return self;
    }

    /**
     * GET of url; the body goes to the listener, which may be null for a counter.
     */
    public void api(String url, ResponseObject.LoaderAll listener) {
        transport.call(url, listener);
    }

    /**
     * The parsed document, or null when the text is not XML.
     */
    public Document document(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Name of the root element, or "" when the text is not XML.
     */
    public String rootTag(String xml) {
        Document doc = document(xml);
        return doc == null ? "" : doc.getDocumentElement().getTagName();
    }

    /**
     * The banner of a multibanner answer; fields the answer lacks stay empty (ar_adid 0: no ad).
     */
    public static XmlMultibanner Multibanner(String xml) {
        Document doc = getInstance().document(xml);
        XmlMultibanner banner = new XmlMultibanner();
        banner.item = banner.new XmlMultibannerItem();
        String adid = text(doc, "ar_adid");
        banner.item.ar_adid = adid.isEmpty() ? 0 : Integer.parseInt(adid);
        banner.item.ar_name = text(doc, "ar_name");
        banner.item.ar_comppath = text(doc, "ar_comppath");
        banner.item.ar_zero_comppath = text(doc, "ar_zero_comppath");
        banner.item.ar_cgihref = text(doc, "ar_cgihref");
        return banner;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
