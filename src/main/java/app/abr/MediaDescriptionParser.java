/*
 * Parses an XML media description into a MediaDescription holding a media URI, request headers and
 * a tile layout of one main rectangle plus named thumbnail rectangles. parse walks pull-parser
 * events once, keeping an ElementStack of open element names so each start tag can be checked
 * against its allowed parent, and keeps local accumulators that the start, end and text events
 * fill in. MultiAngle must come before any Coordinate, because its width and height are the
 * divisors that turn pixel coordinates into fractions. Each Thumbnail becomes a tile when its end
 * tag arrives, and the whole result is checked and assembled only after the document ends.
 */
package app.abr;

import static app.abr.Assertions.checkNotNull;

import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for MediaDescription
 */
public class MediaDescriptionParser implements ParsingLoadable.Parser<MediaDescription> {
    /**
     * Built once in the constructor and shared by every parse call, while each call creates its
     * own parser.
     */
    private final XmlPullParserFactory factory;

    public MediaDescriptionParser() {
        super();

        try {
            factory = XmlPullParserFactory.newInstance();
            // With namespaces off, getName returns the raw tag text, so the element names matched
            // below must appear without a prefix.
            factory.setNamespaceAware(false);
        } catch (XmlPullParserException e) {
            // The factory cannot be created with a checked exception from here, so the failure is
            // rethrown unchecked.
            throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
        }
    }

    @Override
    public MediaDescription parse(Uri xmlUri, InputStream inputStream) throws IOException {
        try {
            // A new parser and stack on each call mean parse keeps no state between documents.
            XmlPullParser parser = factory.newPullParser();
            ElementStack elementStack = new ElementStack();
            parser.setInput(inputStream, "UTF-8");

            int eventType = parser.getEventType();

            // Must match the value ElementStack.parent returns for the root element, so that only
            // a root-level MediaDescription passes its parent check.
            String ELEMENT_NONE = "@ELEMENT_NONE@";

            String uri = null;
            final Map<String, String> headers = new HashMap<>();
            RectF mainCoordinate = null;
            RectF thumbnailCoordinate = null;
            final List<MediaDescription.TileLayout.Tile> thumbnails = new ArrayList<>();
            String thumbnailName = null;

            // A value of -1 means no MultiAngle has been read yet, and parseRect rejects any value
            // that is not positive.
            int videoMaxWidth = -1;
            int videoMaxHeight = -1;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName gives null for TEXT events, so this value is used only in the tag
                // branches.
                String currentName = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The push comes before parent() so that parent() returns the element that
                        // encloses this one, not the element itself.
                        elementStack.push(currentName);
                        String parentName = elementStack.parent();

                        // Elements not named in this switch are pushed and popped but get no
                        // parent check.
                        switch (currentName) {
                            case "MediaDescription":
                                checkParentElement(parentName, currentName, ELEMENT_NONE);
                                break;
                            case "URI":
                                // read no attributes.
                                checkParentElement(parentName, currentName, "Content");
                                break;
                            case "Content":
                                checkParentElement(parentName, currentName, "MediaDescription");
                                break;
                            case "Headers":
                                checkParentElement(parentName, currentName, "Content");
                                break;

                            case "Header": {
                                checkParentElement(parentName, currentName, "Headers");

                                // Header must carry exactly name and value, and a repeated name
                                // replaces the earlier value in the map.
                                Map<String, String> attrs = readAttributes(parser, currentName, new String[] {"name", "value"}, null);
                                String name = attrs.get("name");
                                String value = attrs.get("value");

                                checkNotNull(name);
                                checkNotNull(value);

                                headers.put(name, value);
                            } break;
                            case "MultiAngle": {
                                checkParentElement(parentName, currentName, "MediaDescription");

                                Map<String, String> attrs = readAttributes(parser, currentName,
                                        new String[]{"width", "height"}, null);

                                String width = attrs.get("width");
                                String height = attrs.get("height");

                                checkNotNull(width);
                                checkNotNull(height);

                                // These limits are only parsed here; a zero or negative value
                                // fails later, and only if a Coordinate follows.
                                videoMaxWidth = parseDimension("width", width);
                                videoMaxHeight = parseDimension("height", height);
                            } break;

                            case "Main": {
                                checkParentElement(parentName, currentName, "MultiAngle");
                            } break;
                            case "Thumbnails": {
                                checkParentElement(parentName, currentName, "MultiAngle");
                                // no attributes are expected.
                            } break;
                            case "Thumbnail":{
                                checkParentElement(parentName, currentName, "Thumbnails");

                                Map<String, String> attrs = readAttributes(parser, currentName, new String[] {"name"}, null);
                                String name = attrs.get("name");

                                // The name is held until the Thumbnail end tag, where it is paired
                                // with the Coordinate read in between.
                                thumbnailName = name;
                            } break;
                            case "Coordinate": {
                                checkParentElement(parentName, currentName, "Main", "Thumbnail");

                                Map<String, String> attributes = readAttributes(parser, currentName,
                                        new String[] {"x", "y", "width", "height"}, null);

                                // Pixel values become fractions of the MultiAngle size, for
                                // example x=320 and width=640 with videoMaxWidth 1280 give left
                                // 0.25 and right 0.75.
                                RectF coordinate = parseRect(currentName, attributes, videoMaxWidth, videoMaxHeight);

                                // The parent check leaves only Main or Thumbnail here, and a later
                                // Main Coordinate replaces an earlier one.
                                if (parentName.equals("Main")) {
                                    mainCoordinate = coordinate;
                                } else if (parentName.equals("Thumbnail")) {
                                    thumbnailCoordinate = coordinate;
                                }
                            } break;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        // The stack is popped on every end tag, so it mirrors the nesting of the
                        // open elements.
                        elementStack.pop();

                        // A tile exists only once its Thumbnail closes, and it needs both the name
                        // attribute and a child Coordinate.
                        if ("Thumbnail".equals(currentName)) {
                            if (thumbnailCoordinate == null) {
                                throw new MediaDescriptionException("Thumbnail doesn't have a child coordinate.");
                            }

                            if (thumbnailName == null) {
                                throw new MediaDescriptionException("Thumbnail doesn't have a name attribute");
                            }

                            checkNotNull(thumbnailName);

                            MediaDescription.TileLayout.Tile thumbnail = new MediaDescription.TileLayout.Tile(
                                    thumbnailName, thumbnailCoordinate);
                            thumbnails.add(thumbnail);
                            // Clearing both values stops the next Thumbnail from inheriting this
                            // one's name or rectangle.
                            thumbnailName = null;
                            thumbnailCoordinate = null;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        // Text is kept only when URI is the innermost open element, and if several
                        // text events arrive the last one wins.
                        String parent = elementStack.current();
                        if ("URI".equals(parent)) {
                            uri = parser.getText();
                        } else if ("Description".equals(parent)) {
                            // description text is ignored
                        }
                        break;
                }

                eventType = parser.next();
            }

            // Required parts are checked only after the whole document has been read.
            if (uri == null) {
                throw new MediaDescriptionException("No mandatory <URI> element");
            }

            if (mainCoordinate == null) {
                throw new MediaDescriptionException("No mandatory <Main> element");
            }

            // The main tile is always named "main", and the thumbnails follow in document order.
            MediaDescription.TileLayout content = new MediaDescription.TileLayout(
                    new MediaDescription.TileLayout.Tile("main", mainCoordinate),
                    thumbnails.toArray(new MediaDescription.TileLayout.Tile[0]));

            // The URI text is combined with the description's own xmlUri by UrlUtils.resolve.
            Uri mediaUri = UrlUtils.resolve(xmlUri.toString(), uri);

            return new MediaDescription(mediaUri, headers, content);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            throw new MediaDescriptionException(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw new MediaDescriptionException(e);
        }
    }

    /**
     * Extends IOException so it fits the parse() signature of ParsingLoadable.Parser.
     */
    static class MediaDescriptionException extends IOException {
        public MediaDescriptionException(String message) {
            super(message);
        }

        public MediaDescriptionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Throws unless the parent equals one of the grantedParents, and the comparison is exact and
     * case-sensitive.
     */
    private static void checkParentElement(String parent, String child, String... grantedParents) throws MediaDescriptionException {
        boolean parentFound = false;

        for (String grantedParent : grantedParents) {
            if (grantedParent.equals(parent)) {
                parentFound = true;
                break;
            }
        }

        if (!parentFound) {
            throw new MediaDescriptionException(parent + " is not a parent class of " + child);
        }
    }

    /**
     * Collects every attribute of the current start tag into a name-to-value map, then rejects the
     * tag if the set of names breaks validateAttributes.
     */
    private static Map<String, String> readAttributes(XmlPullParser parser, String elementName, String[] requiredAttrs, String[] optionalAttrs) throws MediaDescriptionException {
        Map<String, String> result = new HashMap<>();

        int i = 0;

        int attributeCount = parser.getAttributeCount();
        while (i < attributeCount) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            result.put(name, value);
            i++;
        }

        validateAttributes(elementName, result.keySet(), requiredAttrs, optionalAttrs);

        return result;
    }

    /**
     * Every required attribute must be present, and any attribute outside requiredAttributes is
     * rejected by the second loop.
     */
    private static void validateAttributes(String elementName, Set<String> allAttributes, String[] requiredAttributes, String[] optionalAttributes) throws MediaDescriptionException {
        for (String attr : requiredAttributes) {
            if (!allAttributes.contains(attr)) {
                throw new MediaDescriptionException(attr + " does not exist in " + elementName);
            }
        }

        List<String> requiredList = Arrays.asList(requiredAttributes);
        for (String attribute : allAttributes) {
            if (!requiredList.contains(attribute)) {
                throw new MediaDescriptionException(attribute + " is not allowed in " + elementName);
            }
        }

        if (optionalAttributes != null) {
            List<String> optionalList = Arrays.asList(optionalAttributes);
            for (String attribute : allAttributes) {
                if (!optionalList.contains(attribute)) {
                    throw new MediaDescriptionException(attribute + " is not allowed in " + elementName);
                }
            }
        }
    }

    /**
     * Both limits must be positive before any division, which also guards against a zero divisor.
     */
    private static RectF parseRect(String elementName, Map<String, String> attributes, int videoMaxWidth, int videoMaxHeight) throws MediaDescriptionException {
        if (videoMaxWidth <= 0) {
            throw new MediaDescriptionException("The maximum width of the video has not been set.");
        }

        if (videoMaxHeight <= 0) {
            throw new MediaDescriptionException("The maximum height of the video has not been set.");
        }

        try {
            int x = Integer.parseInt(checkNotNull(attributes.get("x")));
            int y = Integer.parseInt(checkNotNull(attributes.get("y")));
            int width = Integer.parseInt(checkNotNull(attributes.get("width")));
            int height = Integer.parseInt(checkNotNull(attributes.get("height")));

            // The rectangle runs from (x, y) to (x + width, y + height), each edge divided by the
            // matching limit, for example y=90 and height=180 with videoMaxHeight 360 give top
            // 0.25 and bottom 0.75.
            return new RectF(x / (float) videoMaxWidth,
                    y / (float) videoMaxHeight,
                    (x + width) / (float) videoMaxWidth,
                    (y + height) / (float) videoMaxHeight);
        } catch (Exception e) {
            throw new MediaDescriptionException("Position attributes are not valid in " + elementName);
        }
    }

    /**
     * Accepts any int, zero and negative values included, and reports the offending text when it
     * is not an integer.
     */
    private static int parseDimension(String dimensionName, String dimension) throws MediaDescriptionException {
        try {
            return Integer.parseInt(dimension);
        } catch (Exception e) {
            throw new MediaDescriptionException(dimensionName + ":" + dimension + " is not a valid integer value");
        }
    }

    /**
     * Tracks the names of the open elements from the root down to the innermost, backed by a list
     * whose last entry is the top.
     */
    private static class ElementStack {
        private final List<String> elements = new ArrayList<>();

        public void push(String element) {
            elements.add(element);
        }

        /**
         * For a single open element this returns the same sentinel that parse uses for the root,
         * and otherwise the second entry from the top.
         */
        public String parent() {
            if (elements.isEmpty()) {
                throw new IllegalStateException();
            }

            if (elements.size() == 1) {
                return "@ELEMENT_NONE@";
            } else {
                return elements.get(elements.size() - 2);
            }
        }

        /**
         * Popping an empty stack throws IllegalStateException, which parse turns into a
         * MediaDescriptionException.
         */
        public void pop() {
            if (elements.isEmpty()) {
                throw new IllegalStateException();
            }

            elements.remove(elements.size() - 1);
        }

        public String current() {
            if (elements.isEmpty()) {
                throw new IllegalStateException();
            }

            return elements.get(elements.size() - 1);
        }
    }
}
