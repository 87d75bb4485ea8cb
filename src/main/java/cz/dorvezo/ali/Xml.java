/*
 * Builds a tree of elements from an XML stream with Android's pull parser. parse keeps a stack of
 * open elements, so each start tag becomes a child of the innermost open element, and the getters
 * read the finished tree. Only start and end tags are used, so text content is not kept.
 */
package cz.dorvezo.ali;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a parsed XML document: its name, attributes and child elements.
 */
public class Xml
{
	private final String mName;
	/**
	 * LinkedHashMap keeps attributes in document order.
	 */
	private final Map<String, String> mAttributes = new LinkedHashMap<>();
	private final List<Xml> mChildren = new ArrayList<>();

	private Xml(String name)
	{
		mName = name;
	}

	/**
	 * Reads a whole document and closes the stream.
	 *
	 * @return the root element, or null when the document does not parse
	 */
	@Nullable
	public static Xml parse(@NonNull InputStream in) throws IOException
	{
		try
		{
			XmlPullParser parser = android.util.Xml.newPullParser();
			parser.setInput(in, null);
			// Stack of elements whose end tag has not been seen yet; its last entry is the parent
			// of the next start tag.
			List<Xml> open = new ArrayList<>();
			Xml root = null;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
			{
				if (type == XmlPullParser.START_TAG)
				{
					Xml element = new Xml(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++)
						element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					// With nothing open, the element is the root. For <a><b/></a>, a becomes root,
					// b joins a's children, and both are then popped.
					if (open.isEmpty())
						root = element;
					else
						open.get(open.size() - 1).mChildren.add(element);
					open.add(element);
				}
				else if (type == XmlPullParser.END_TAG)
				{
					open.remove(open.size() - 1);
				}
			}
			return root;
		}
		catch (XmlPullParserException e)
		{
			// Only parse errors give null; IOException still propagates, and the finally block
			// closes the stream in both cases.
			return null;
		}
		finally
		{
			in.close();
		}
	}

	@NonNull
	public String getName()
	{
		return mName;
	}

	@Nullable
	public String getAttribute(@NonNull String name)
	{
		return mAttributes.get(name);
	}

	@NonNull
	public List<Xml> getChildren()
	{
		// Returns the list itself, so changes to it change the tree.
		return mChildren;
	}
}
