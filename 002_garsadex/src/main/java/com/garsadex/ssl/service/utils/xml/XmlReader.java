/*
 * Turns an XML string into nested Java maps. parse builds a DOM with external entities turned off,
 * then traverseElement walks it recursively and returns either a String or a Map for each element.
 * The top-level result maps the root tag name to the root's converted value. Any failure while
 * parsing yields null rather than an exception.
 */
package com.garsadex.ssl.service.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 解析xml回应包生成Map的工具类
 */
public class XmlReader {

    /**
     * Returns a String when the element has no attributes and only text, e.g. <a>hi</a> gives
     * "hi". Otherwise it returns a Map of child tags and attribute names, with the text under
     * "text", e.g. <a x="1">hi</a> gives {x=1, text=hi}.
     */
    private Object traverseElement(Node element) {
        Map<String, Object> tempMap = new HashMap<String, Object>();
        String textString = null;

        NodeList childNodesList = element.getChildNodes();
        int count = childNodesList.getLength();
        if (0 == count) {
            textString = "";
        }

        for (int i = 0; i < count; i++) {
            Node childNode = childNodesList.item(i);

            // Element's value will be stored in its key whereas text will be
            // stored in the "text" String
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                String nodeName = ((Element) childNode).getTagName();
                Object vObject = traverseElement(childNode);
                // Repeated tags collapse into a list: <r><i>1</i><i>2</i></r> gives i -> [1, 2],
                // because the first duplicate replaces the single value with an ArrayList holding
                // both.
                Object existingValueObject = tempMap.get(nodeName);
                if (existingValueObject != null) {
                    ArrayList<Object> arrayList = null;
                    if (existingValueObject instanceof ArrayList) {
                        arrayList = (ArrayList<Object>) existingValueObject;
                    } else {
                        arrayList = new ArrayList<Object>();
                        arrayList.add(existingValueObject);
                        tempMap.put(nodeName, arrayList);
                    }
                    arrayList.add(vObject);
                } else {
                    tempMap.put(nodeName, vObject);
                }
            } else if (childNode.getNodeType() == Node.TEXT_NODE) {
                // Plain text is kept only when it is the sole child, so whitespace between child
                // elements is dropped.
                if (count <= 1) {
                    textString = childNode.getNodeValue();
                }
            } else if (childNode.getNodeType() == Node.CDATA_SECTION_NODE) {
                // CDATA is taken regardless of its siblings; with several sections the last one
                // wins.
                textString = ((CDATASection) childNode).getData();
            }
        }
        boolean attrFlag = false;
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            attrFlag = true;
            Attr attr = (Attr) attrs.item(i);
            // Attributes share the map with child elements, so an attribute with the same name as
            // a child tag overwrites that child's value.
            tempMap.put(attr.getName(), attr.getValue());
        }

        if (textString != null) {
            if (!attrFlag) {
                // Without attributes, a text or CDATA value is returned as a plain String, so any
                // child elements already in tempMap are dropped in that case.
                return textString;
            } else {
                tempMap.put("text", textString);
            }
        }
        // An element whose child nodes yield no elements, attributes or usable text becomes "",
        // the same as an empty element.
        if (tempMap.values().size() == 0) {
            return "";
        } else {
            return tempMap;
        }

    }

    private Map<String, Object> parseContent(String content)
            throws SAXException, IOException, ParserConfigurationException {
        // 将字符创转换为树
        DocumentBuilderFactory dbfBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            // 禁止解析外部实体
            dbfBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
            // 部分平台的解析器不支持这些特性
        }
        DocumentBuilder dbBuilder = dbfBuilderFactory.newDocumentBuilder();
        // getBytes uses the platform default charset; the parser then decodes those bytes by the
        // XML declaration or its own default.
        InputStream inputStream = new ByteArrayInputStream(content.getBytes());
        Document document = dbBuilder.parse(inputStream);
        // 将树依次转换压入Map中
        Object rootObject = traverseElement(document.getDocumentElement());
        Map<String, Object> rootMap = new HashMap<>();
        rootMap.put(document.getDocumentElement().getTagName(), rootObject);
        return rootMap;
    }

    public static Map<String, Object> parse(String xml) {
        try {
            return new XmlReader().parseContent(xml);
        } catch (SAXException | IOException | ParserConfigurationException saxException) {
            // Null input also ends in this method as null, because the NullPointerException from
            // getBytes is caught by the general handler.
            return null;
        } catch (Exception e) {
            return null;
        }
    }
}
