/* Stand-in for the outside com.zalroto.xml.XMLParser (not shipped with this project): element and attribute look-ups over the JDK DOM. */
package com.zalroto.xml;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLParser
{
	private final Document fDocument;

	public XMLParser(String fileName) throws Exception
	{
		fDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName));
	}

	/**
	 * The first element of the document with this name, or null.
	 */
	public Node getRootNode(String name)
	{
		return fDocument.getElementsByTagName(name).item(0);
	}

	/**
	 * The first child element of node with this name, or null.
	 */
	public Node getChildNode(Node node, String name)
	{
		ArrayList<Node> children = getChildNodes(node, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * The child elements of node with this name, in document order.
	 */
	public ArrayList<Node> getChildNodes(Node node, String name)
	{
		ArrayList<Node> result = new ArrayList<Node>();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
			{
				result.add(child);
			}
		}
		return result;
	}

	/**
	 * The attribute's value, or null when the node or the attribute is missing.
	 */
	public String getAttributeValue(Node node, String name)
	{
		if (!(node instanceof Element) || !((Element)node).hasAttribute(name))
		{
			return null;
		}
		return ((Element)node).getAttribute(name);
	}

	/**
	 * True when the attribute is there and reads "true" (any case).
	 */
	public boolean getBooleanAttributeValue(Node node, String name)
	{
		return Boolean.parseBoolean(getAttributeValue(node, name));
	}
}
