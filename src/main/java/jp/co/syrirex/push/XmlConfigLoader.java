/*
 * Reads the XML asset named name.type with a pull parser and flattens it into a map from element
 * name to the trimmed text directly inside that element. A start tag remembers its name, the text
 * event after it is stored under that name, and an end tag forgets it. Text that follows a closing
 * child is therefore dropped. Read or parse failures are logged, and the map keeps whatever
 * entries were read before the failure.
 */
package jp.co.syrirex.push;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 設定ファイルの読込
 * アセットの設定ファイル(name.type)を要素名→テキストのMapにする
 */
public class XmlConfigLoader {

	private static final String TAG = "XmlConfigLoader";

	/**
	 * Never returns null: a missing asset gives an empty map. A repeated element name keeps the
	 * last text seen. A parent with whitespace before its first child gets an empty-string entry.
	 */
	public static Map<String, String> parsXML(Context context, String name, String type) {
		Map<String, String> aConfigMap = new HashMap<String, String>();
		InputStream aStream = null;
		try {
			aStream = context.getAssets().open(name + "." + type);
			XmlPullParser aParser = Xml.newPullParser();
			aParser.setInput(aStream, "UTF-8");
			String aTag = null;
			for (int aEvent = aParser.getEventType(); aEvent != XmlPullParser.END_DOCUMENT; aEvent = aParser.next()) {
				if (aEvent == XmlPullParser.START_TAG) {
					aTag = aParser.getName();
				} else if (aEvent == XmlPullParser.TEXT && aTag != null) {
					// For example, in <root> followed by a newline and then
					// <ApplicationId>app</ApplicationId>, the map gets root→"" from the trimmed
					// newline and ApplicationId→"app".
					aConfigMap.put(aTag, aParser.getText().trim());
				} else if (aEvent == XmlPullParser.END_TAG) {
					// Without this reset, the text "tail" in <a><b>x</b>tail</a> would overwrite
					// b's "x". With it, that text is ignored.
					aTag = null;
				}
			}
		} catch (IOException | XmlPullParserException e) {
			Log.d(TAG, "Can not read " + name + "." + type + ": " + e);
		} finally {
			// A failing close is swallowed, so the map read so far is still returned.
			if (aStream != null) {
				try {
					aStream.close();
				} catch (IOException e) {
				}
			}
		}
		return aConfigMap;
	}
}
