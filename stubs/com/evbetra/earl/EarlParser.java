/*
 * Stand-in for the earl feed parser library, which no registry serves under this package: an RSS
 * 2.0 parser on Android's XmlPullParser, whose own errors reach the caller.
 */
package com.evbetra.earl;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

public class EarlParser {

    /**
     * @param maxItems the most items to read, 0 for all
     * @throws DataFormatException when the document is XML but not RSS
     */
    public static Feed parseOrThrow(InputStream in, int maxItems) throws XmlPullParserException, IOException, DataFormatException {
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        if (!"rss".equals(parser.getName())) {
            throw new DataFormatException("Not an RSS feed: <" + parser.getName() + ">");
        }
        final Feed feed = new Feed();
        Item item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            final String name = parser.getName();
            if (parser.getEventType() == XmlPullParser.END_TAG && "item".equals(name)) {
                feed.items.add(item);
                item = null;
                if (feed.items.size() == maxItems) break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            } else if ("item".equals(name)) {
                item = new Item();
            } else if (item == null) {
                if ("title".equals(name) && feed.title == null) feed.title = parser.nextText();
            } else if ("title".equals(name)) {
                item.title = parser.nextText();
            } else if ("link".equals(name)) {
                item.link = parser.nextText();
            } else if ("description".equals(name)) {
                item.description = parser.nextText();
            } else if ("enclosure".equals(name) && String.valueOf(parser.getAttributeValue(null, "type")).startsWith("image")) {
                item.imageLink = parser.getAttributeValue(null, "url");
            }
        }
        return feed;
    }
}
