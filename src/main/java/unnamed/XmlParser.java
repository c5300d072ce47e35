package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over kXML 2. Event types are XmlPullParser's: 1 end of document, 2 start tag, 3 end
 * tag, 4 text. After next(), name holds the tag name (null for text), attrCount the number of
 * attributes of a start tag (-1 for other events) and attrNames four slots per attribute:
 * namespace, prefix, name and value, so attribute i is named attrNames[4*i+2].
 */
public final class XmlParser {

	String name;
	int attrCount = -1;
	String[] attrNames = new String[16];

	private final KXmlParser parser = new KXmlParser();

	public final void setInput(Reader reader) throws ParseFailure {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new ParseFailure(e.getMessage());
		}
	}

	public final int next() throws ParseFailure, IOException {
		int type;
		try {
			type = parser.next();
		} catch (XmlPullParserException e) {
			throw new ParseFailure(e.getMessage());
		}
		name = parser.getName();
		attrCount = parser.getAttributeCount();
		if (type == XmlPullParser.START_TAG) {
			if (attrNames.length < attrCount * 4) {
				attrNames = new String[attrCount * 4];
			}
			for (int i = 0; i < attrCount; i++) {
				attrNames[4 * i] = parser.getAttributeNamespace(i);
				attrNames[4 * i + 1] = parser.getAttributePrefix(i);
				attrNames[4 * i + 2] = parser.getAttributeName(i);
				attrNames[4 * i + 3] = parser.getAttributeValue(i);
			}
		}
		return type;
	}

	public final String getAttributeValue(int index) {
		return parser.getAttributeValue(index);
	}

	/**
	 * The text of a text event; null for start and end tags.
	 */
	public final String getText() {
		return parser.getText();
	}

	/**
	 * On a start tag, reads on to its matching end tag.
	 */
	public final void skipSubTree() throws ParseFailure, IOException {
		try {
			parser.skipSubTree();
		} catch (XmlPullParserException e) {
			throw new ParseFailure(e.getMessage());
		}
	}
}
