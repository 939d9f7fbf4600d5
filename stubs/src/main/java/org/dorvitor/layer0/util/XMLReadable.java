/* Stand-in of the DorviTor kernel: not the kernel, only what the project calls of it. */
package org.dorvitor.layer0.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Reads a DOM node by XPath. */
public class XMLReadable {
	private final Node mNode;

	private final XPath mXPath = XPathFactory.newInstance().newXPath();

	public XMLReadable(Node aNode) {
		mNode = aNode;
	}

	public List<Node> getNodes(String aXPath) throws XPathExpressionException {
		NodeList nodes = (NodeList)mXPath.evaluate(aXPath, mNode, XPathConstants.NODESET);
		List<Node> result = new ArrayList<Node>();
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add(nodes.item(i));
		}
		return result;
	}

	/** @return the text of the first node at the path, null when there is none */
	public String getText(String aXPath) throws XPathExpressionException {
		Node node = (Node)mXPath.evaluate(aXPath, mNode, XPathConstants.NODE);
		return node == null ? null : node.getTextContent();
	}
}
