/*
 * Holds one XML element as a mutable tree node with a name, ordered attributes, text or CDATA, and
 * a child list, and converts between such trees and XML strings. loadFromStream drives an
 * XmlPullParser, creating nodes on start tags and climbing back through parent on end tags.
 * saveToString drives an XmlSerializer through the recursive serializeNode. addChild and the
 * remove methods keep parent and children links in step, and clone builds its copy by saving to a
 * string and parsing it again.
 */
package ru.telbemex.poker.ui;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Работа с XML в стиле приятной современности. Принцип - максимально простой
 * для понимания, никаких пространств имен, только символьные данные, элементы и
 * аттрибуты.
 * 
 * Не позволяет, да и то номинально, работать с байтовыми потоками, только со
 * строками и Reader-ами
 * 
 * @example
 * 
 *          <xml version="1.0" encoding="UTF-8"> <MainDocument
 *          SomeAttr="SomeAttrValue"> <NestedDocument>
 *          <![CDATA[Some Text]]> </NestedDocument> </MainDocument>
 * 
 *          Будет трактоваться в виде графа: SmartXML: MainDocument attrs:
 *          { SomeAttr=SomeAttrValue } children: NestedDocument SmartXML:
 *          NestedDocument text=Some Text ...
 */
public final class SmartXML {

	public final static class SmartXMLException extends Exception {
		public SmartXMLException(String string) {
			super(string);
		}

		public SmartXMLException(String string, Throwable w) {
			super(string, w);
		}
	}

	/** parent to enable parent.removeChild(child) */
	private SmartXML parent = null;

	/** direct pointers to children */
	private ArrayList<SmartXML> children = null;

	/** attributes map */
	public LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

	/** text of this node */
	private String text = null;

	/** name of this node */
	private String name = null;

	/** cDATA source */
	public String cdata = null;

	public SmartXML(String _name) {
		name = _name;
	}

	public SmartXML(String _name, String _text) {
		name = _name;
		text = _text;
	}

	public SmartXML(SmartXML _parent) {
		parent = _parent;
	}

	/**
	 * Builds an indented rendering recursively, two more spaces per level; children win over text
	 * and text over cdata, so only one of them is printed. For a node a with one child b whose
	 * text is x, the result is "<a>\n  <b>\n    x\n  </b>\n</a>\n". Attribute values are written
	 * without escaping.
	 */
	private String debugNode(String prefix) {
		String ret = prefix + "<" + name;
		if (attributes.size() > 0) {
			for (Map.Entry<String, String> ee : attributes.entrySet()) {
				ret += " " + ee.getKey() + "=\"" + ee.getValue() + "\"";
			}
		}
		ret += ">\n";
		if (children != null && children.size() > 0) {
			for (SmartXML c : children) {
				ret += c.debugNode(prefix + "  ");
			}
		} else if (text != null) {
			ret += prefix + "  " + text + "\n";
		} else if (cdata != null) {
			ret += prefix + "  <![CDATA[" + cdata + "]]>\n";
		}
		ret += prefix + "</" + name + ">\n";
		return ret;
	}

	public String printDebug() {
		return debugNode("");
	}

	/**
	 * Создать новое порожденное от текущего узла
	 * 
	 * @param _name
	 *            - имя элемента
	 * @throws SmartXMLException
	 */
	public final SmartXML createChild(String _name) throws SmartXMLException {
		SmartXML xml = new SmartXML(_name);
		addChild(xml);
		return xml;
	}

	public final SmartXML createChild(String _name, String _text) throws SmartXMLException {
		SmartXML xml = createChild(_name);
		xml.setText(_text);
		return xml;
	}

	/**
	 * Добавить порожденный
	 * 
	 * @throws SmartXMLException
	 */
	public final void addChild(SmartXML node) throws SmartXMLException {
		// A null node is ignored without error.
		if (node != null) {
			try {
				// The node is detached from its old parent first so it never stays in two child
				// lists; any failure is rewrapped without the cause.
				if (node.parent != null) {
					node.parent.removeChild(node);
				}
				node.parent = this;
				// The list stays null while the node has no children; removeChild, removeChildren
				// and removaAllChildren set it back to null when it empties.
				if (children == null) {
					children = new ArrayList<SmartXML>();
				}
				children.add(node);
			} catch (Exception e) {
				throw new SmartXMLException("Can't add the child");
			}
		}
	}

	/**
	 * Клонировать узел
	 * 
	 * @throws SmartXMLException
	 */
	public final static SmartXML clone(SmartXML node) throws SmartXMLException {
		// The copy has no parent, and it holds only what serializeNode writes: text or cdata
		// survive only on childless nodes.
		return loadFromString(saveToString(node, null, false));
	}

	public final int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public final ArrayList<SmartXML> getChildren() {
		// A new list is returned, so callers may change it without changing the tree, though the
		// nodes in it are shared.
		ArrayList<SmartXML> ret = new ArrayList<SmartXML>();
		if (children != null) {
			ret.addAll(children);
		}
		return ret;
	}

	public final ArrayList<SmartXML> getChildren(String _name) throws SmartXMLException {
		if (_name == null) {
			throw new SmartXMLException("Name must not be null.");
		}
		ArrayList<SmartXML> ret = new ArrayList<SmartXML>();
		try {
			if (children != null) {
				for (SmartXML c : children) {
					if (_name.equals(c.getName())) {
						ret.add(c);
					}
				}
			}
		} catch (Exception _e) {
			throw new SmartXMLException("Can't get <" + _name + "> children", _e);
		}
		return ret;
	}

	public final SmartXML getChildren(String _name, int index) {
		SmartXML ret = null;
		try {
			// A null name or an index out of range gives null rather than an exception.
			ret = getChildren(_name).get(index);
		} catch (Exception _e) {
			// ignore
		}
		return ret;
	}

	public final void removeChild(SmartXML s) {
		// SmartXML does not override equals, so contains and remove match by identity.
		if (children != null && children.contains(s)) {
			children.remove(s);
			s.parent = null;
			if (children.size() == 0) {
				children = null;
			}
		}
	}

	public final void removeChildren(String name) {
		if (children != null) {
			// The loop runs backwards so removing by index does not shift entries still to be
			// checked.
			for (int i = children.size() - 1; i > -1; i--) {
				SmartXML ch = children.get(i);
				if (name.equals(ch.name)) {
					ch.parent = null;
					children.remove(i);
				}
			}
			if (children.size() == 0) {
				children = null;
			}
		}
	}

	public final void removaAllChildren() {
		if (children != null) {
			// Parents are cleared so the detached nodes can be added elsewhere without addChild
			// touching this node.
			for (SmartXML xml : children) {
				xml.parent = null;
			}
			children.clear();
		}
		children = null;
	}

	public final String getName() {
		return name == null ? "" : name;
	}

	public final void setName(String _name) {
		name = _name == null ? "" : _name;
	}

	public final String getText() {
		return text == null ? "" : text;
	}

	/**
	 * Null is stored as an empty string, so after setText(null) serializeNode writes empty text
	 * instead of falling back to cdata.
	 */
	public final void setText(String _text) {
		text = _text == null ? "" : _text;
	}

	public final static SmartXML loadFromString(String s) throws SmartXMLException {
		return loadFromStream(new StringReader(s));
	}

	public final static SmartXML loadFromStream(Reader r) throws SmartXMLException {
		SmartXML root = null;
		SmartXML cur = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness getName and getAttributeName give local names, so prefixes
			// and namespaces are not kept.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(r);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					String s = xpp.getName();
					// The first start tag becomes the root; each later one becomes a child of the
					// current node and then the current node.
					if (root == null) {
						root = new SmartXML(s);
						cur = root;
					} else {
						cur = cur.createChild(s);
					}
					if (xpp.getAttributeCount() > 0) {
						for (int i = 0; i < xpp.getAttributeCount(); i++) {
							String sText = xpp.getAttributeValue(i);
							cur.attributes.put(xpp.getAttributeName(i), sText);
						}
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Each text event replaces the node's text, so whitespace between tags can
					// overwrite earlier text.
					if (cur != null) {
						String sText = xpp.getText();
						cur.setText(sText);
					}
				} else if (eventType == XmlPullParser.CDSECT) {
					if (cur != null) {
						cur.cdata = xpp.getText();
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Closing a tag moves back to the parent; after the root closes, cur is null.
					cur = cur.parent;
				}
				eventType = xpp.next();
			}
		} catch (SmartXMLException _sxe) {
			throw _sxe;
		} catch (Throwable e) {
			throw new SmartXMLException("Can't load XML Document", e);
		}

		return root;
	}

	void serializeNode(XmlSerializer ser) throws SmartXMLException {
		try {
			// Tags and attributes are written with an empty namespace; attribute entries with a
			// null key or value are skipped.
			ser.startTag("", name);
			for (Map.Entry<String, String> ee : attributes.entrySet()) {
				if (ee != null && ee.getKey() != null && ee.getValue() != null) {
					ser.attribute("", ee.getKey(), ee.getValue());
				}
			}
			if (children != null && children.size() > 0) {
				for (SmartXML c : children) {
					c.serializeNode(ser);
				}
			} else if (text != null) {
				ser.text(text);
			} else if (cdata != null) {
				ser.cdsect(cdata);
			}
			ser.endTag("", name);
		} catch (Throwable e) {
			throw new SmartXMLException("Can't serialize node <" + name + ">", e);
		}
	}

	public final static String saveToString(SmartXML xml, String encoding, boolean xmldecl)
			throws SmartXMLException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			XmlSerializer xs = Xml.newSerializer();
			// The bytes are always UTF-8; the encoding argument only changes the declaration text.
			xs.setOutput(baos, "Utf-8");
			if (xmldecl) {
				// A null or blank encoding falls back to "Utf-8", and the declaration is marked
				// standalone.
				xs.startDocument(
						(encoding == null || encoding.trim().length() <= 0) ? "Utf-8" : encoding,
						true);
			}
			xml.serializeNode(xs);
			// endDocument flushes the serializer, which is needed before the buffer is read.
			xs.endDocument();
			// new String(byte[]) decodes with the platform default charset.
			return new String(baos.toByteArray());
		} catch (SmartXML.SmartXMLException sxe) {
			throw sxe;
		} catch (Throwable e) {
			throw new SmartXMLException("Can't save node to XML", e);
		}
	}
}
