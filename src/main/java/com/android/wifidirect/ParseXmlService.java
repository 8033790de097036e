/*
 * Flattens an XML stream into a map from element name to that element's trimmed text, walking the
 * pull-parser events once; a later element of the same name overwrites an earlier one.
 */
package com.android.wifidirect;

import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * Reads the update document: element name to its text.
 */
public class ParseXmlService {

    public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        String name = null;
        // Clearing name at each end tag drops any text that follows a child's end tag, instead of
        // filing it under the child.
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG) {
                name = parser.getName();
            } else if (type == XmlPullParser.TEXT && name != null) {
                hashMap.put(name, parser.getText().trim());
            } else if (type == XmlPullParser.END_TAG) {
                name = null;
            }
        }
        return hashMap;
    }
}
