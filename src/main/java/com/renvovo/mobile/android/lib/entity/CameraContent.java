/*
 * Turns a camera-permissions XML fragment into a set of capability flags. Each flag starts unset
 * and is set only when the XML supplies it. When a flag is unset, its getter returns a default
 * instead. DeserializeXml finds the first cameraInfo element and hands the parser to
 * DeserializeCameraContent, which walks the events and writes each child's text into the matching
 * flag. Only flat children are accepted: a nested tag, a mismatched close or a truncated document
 * yields null.
 */
package com.renvovo.mobile.android.lib.entity;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CameraContent {

    // TAGS
    private static final String TAG_CAMERACONTENT = "cameraInfo";

    /**
     * Child tag names under cameraInfo; each maps to exactly one flag, and lookup by these names
     * is case-sensitive.
     */
    private static final String TAG_BOOKMARK = "canAddBookmark";
    private static final String TAG_BASICPTZ = "canExecuteBasicPtzOperations";
    private static final String TAG_RECORDMANUALLY = "canRecordManually";
    private static final String TAG_USEPRESET = "canUsePresets";
    private static final String TAG_USESPECIFICCOMMANDS = "canUseSpecificCommands";
    private static final String TAG_PLAYBACK = "canViewPlayback";
    private static final String TAG_LIVE = "canViewLive";

    private static final String TAG_CENTERONCLICK = "canCenterOnClick";


    /**
     * Keyed by child tag name, it holds the same Parsed objects as the fields below, so a value
     * written through the map during parsing is what the getters later read.
     */
    private HashMap<String, Parsed<Boolean>> m_parsingMapBool;
    private Parsed<Boolean> m_canAddBookmark;
    private Parsed<Boolean> m_useBasicPtz;
    private Parsed<Boolean> m_canRecordManually;
    private Parsed<Boolean> m_canUsePreset;
    private Parsed<Boolean> m_canUseSpecificCommands;
    private Parsed<Boolean> m_canViewPlayback;
    private Parsed<Boolean> m_canViewLive;
    private Parsed<Boolean> m_canCenterOnClick;

    public CameraContent() {

        m_parsingMapBool = new HashMap<String, Parsed<Boolean>>();

        m_canAddBookmark = new Parsed<Boolean>();
        m_useBasicPtz = new Parsed<Boolean>();
        m_canRecordManually = new Parsed<Boolean>();
        m_canUsePreset = new Parsed<Boolean>();
        m_canUseSpecificCommands = new Parsed<Boolean>();
        m_canViewPlayback = new Parsed<Boolean>();
        m_canViewLive = new Parsed<Boolean>();
        m_canCenterOnClick = new Parsed<Boolean>();

        // Runs after the Parsed objects are created because the map stores references to them.
        m_parsingMapBool.put(TAG_BOOKMARK, m_canAddBookmark);
        m_parsingMapBool.put(TAG_BASICPTZ, m_useBasicPtz);
        m_parsingMapBool.put(TAG_RECORDMANUALLY, m_canRecordManually);
        m_parsingMapBool.put(TAG_USEPRESET, m_canUsePreset);
        m_parsingMapBool.put(TAG_USESPECIFICCOMMANDS, m_canUseSpecificCommands);
        m_parsingMapBool.put(TAG_PLAYBACK, m_canViewPlayback);
        m_parsingMapBool.put(TAG_LIVE, m_canViewLive);
        m_parsingMapBool.put(TAG_CENTERONCLICK, m_canCenterOnClick);
    }

    /**
     * An unset flag falls back to a default: false here and in CanViewPlayback, true in the other
     * six getters.
     */
    public boolean CanAddBookmark() {
        if (m_canAddBookmark.HasValue()) {
            return m_canAddBookmark.get();
        }
        return false;
    }

    public boolean CanExecuteBasicPtz() {
        if (m_useBasicPtz.HasValue()) {
            return m_useBasicPtz.get();
        }
        return true;
    }

    public boolean CanRecordManually() {
        if (m_canRecordManually.HasValue()) {
            return m_canRecordManually.get();
        }
        return true;
    }

    public boolean CanUsePresets() {
        if (m_canUsePreset.HasValue()) {
            return m_canUsePreset.get();
        }
        return true;
    }

    public boolean CanUseSpecificCommands() {
        if (m_canUseSpecificCommands.HasValue()) {
            return m_canUseSpecificCommands.get();
        }
        return true;
    }

    public boolean CanViewPlayback() {
        if (m_canViewPlayback.HasValue()) {
            return m_canViewPlayback.get();
        }
        return false;
    }

    public boolean CanViewLive() {
        if (m_canViewLive.HasValue()) {
            return m_canViewLive.get();
        }
        return true;
    }

    public boolean CanCenterOnClick() {
        if (m_canCenterOnClick.HasValue()) {
            return m_canCenterOnClick.get();
        }
        return true;
    }

    /**
     * Returns null when there is no cameraInfo element, when the markup is malformed, or when the
     * structure rules in DeserializeCameraContent fail; parser exceptions are swallowed.
     */
    public static CameraContent DeserializeXml(String xml) {

        CameraContent ret = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            // Skips events until the first cameraInfo start tag; the break means any later
            // cameraInfo element is ignored.
            while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {

                if (xpp.getEventType() == XmlPullParser.START_TAG
                        && xpp.getName().equals(TAG_CAMERACONTENT)) {
                    ret = DeserializeCameraContent(xpp.getName(), xpp);
                    break;
                }
                xpp.next();
            }

        } catch (IOException | XmlPullParserException e) {
        }
        return ret;
    }

    /**
     * Starts on the enclosing start tag and allows one open child at a time. currentTag holds that
     * child's name, and the empty string means no child is open.
     */
    private static CameraContent DeserializeCameraContent(String tagEnclosing, XmlPullParser xpp)
            throws XmlPullParserException, IOException {

        CameraContent ret = new CameraContent();
        String currentTag = "";
        while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
            switch (xpp.getEventType()) {
                case XmlPullParser.START_TAG:
                    // The enclosing tag itself is skipped
                    if (!xpp.getName().equalsIgnoreCase(tagEnclosing)) {
                        // For example, <canViewLive><x/> makes the whole result null rather than
                        // just skipping x.
                        if (!currentTag.isEmpty()) {
                            // Don't accept sub tag
                            return null;
                        }
                        currentTag = xpp.getName();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Stop only when enclosing tag closed
                    String endTagName = xpp.getName();
                    // The enclosing tag matches case-insensitively, but a child close must equal
                    // currentTag exactly; any other close tag rejects the input.
                    if (endTagName.equalsIgnoreCase(tagEnclosing)) {
                        return ret;
                    } else if (endTagName.equals(currentTag)) {
                        currentTag = "";
                    } else {
                        return null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text outside a child, such as whitespace between siblings, is ignored. An
                    // unknown child tag is accepted, but its text is dropped.
                    if (!currentTag.isEmpty()) {
                        if (ret.m_parsingMapBool
                                .containsKey(currentTag)) {
                            Parsed<Boolean> bo = ret.m_parsingMapBool
                                    .get(currentTag);
                            // Boolean.valueOf gives true only for "true" in any letter case, so
                            // "True" sets true while " true" or "1" sets false; either way the
                            // flag now counts as set.
                            bo.set(Boolean.valueOf(xpp.getText()));
                        }
                    }
                    break;

                default:
                    break;
            }
            xpp.next();
        }
        // Reached only when the document ends before the enclosing tag closes.
        return null;
    }

    /**
     * A null value means the XML never supplied this flag.
     */
    private class Parsed<T> {
        private T m_value;

        public Parsed() {
            m_value = null;
        }

        public boolean HasValue() {
            return m_value != null;
        }

        public T get() {
            return m_value;
        }

        public void set(T t) {
            m_value = t;
        }
    }
}
