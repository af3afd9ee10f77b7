/*
 * Flattens an XML file into Properties. Every leaf element at any depth maps its tag name to its
 * trimmed text, and a tag that comes again later in document order overwrites the earlier value.
 */
package com.alterio.autoupdate;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析版本文件：每个不含子元素的元素，名字对应它的文本
 */
public class ParseXML {
	private Properties props = new Properties();

	public void parse(File file) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		// The * name matches every element, the root included; only elements without child
		// elements are kept.
		NodeList nodes = doc.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (e.getElementsByTagName("*").getLength() == 0) {
				props.setProperty(e.getTagName(), e.getTextContent().trim());
			}
		}
	}

	public Properties getProps() {
		return props;
	}
}
