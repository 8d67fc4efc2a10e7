// Stand-in for the thing engine that hosts these actions: our own small version, not the engine.
package org.xmeta;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Finds things by path; path a.b.C is the class path resource a/b/C.xml. In the XML a thing's tag
 * is its type and its attributes are its attributes. A child element named "action" maps an action
 * name to a method ("package.Class.method"), another lower-case child element is an attribute
 * whose value is its text, and any other child element is a child thing.
 */
public class World {
	static final Map<String, Thing> things = new HashMap<>();

	public static synchronized Thing getThing(String path) {
		Thing thing = things.get(path);
		if (thing == null) {
			try (InputStream in = Thing.class.getClassLoader().getResourceAsStream(path.replace('.', '/') + ".xml")) {
				if (in == null) return null;
				thing = load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), path);
			} catch (Exception e) {
				throw new ActionException("load thing " + path, e);
			}
			things.put(path, thing);
		}
		return thing;
	}

	/** Keeps the thing under the path. */
	public static synchronized void put(String path, Thing thing) {
		thing.path = path;
		things.put(path, thing);
	}

	static Thing load(Element element, String path) {
		Thing thing = new Thing();
		thing.type = element.getTagName();
		thing.path = path;
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			thing.attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element child)) continue;
			String tag = child.getTagName();
			if (tag.equals("action")) {
				thing.actions.put(child.getAttribute("name"), child.getAttribute("method"));
			} else if (Character.isLowerCase(tag.charAt(0))) {
				thing.attributes.put(tag, child.getTextContent());
			} else {
				thing.childs.add(load(child, path + "/@" + child.getAttribute("name")));
			}
		}
		return thing;
	}
}
