/*
 * Opens an EPUB zip and turns its package into a BookCache of spine chapters, table of contents
 * entries and metadata. It then serves chapters on demand as plain paragraph and image items.
 * loadBook must run first: it opens the zip that every later read uses, and it either loads the
 * saved structure or parses container.xml, the OPF and then an NCX or nav document. getPage resets
 * the PageIndex slots to a single chapter, loadPage grows them forward or backward, and the
 * progress, chapter and drop methods read or trim those slots. All of this state lives in the one
 * shared instance.
 */
package com.android.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an EPUB file: the package's metadata, manifest, spine and table of contents (NCX or EPUB 3
 * nav), kept as a BookCache through ReaderDataStore, and each spine chapter as paragraphs and
 * images without markup. Resource hrefs are full entry names in the zip; a resource's encoding
 * holds its media type. Chapters are loaded in a row of slots, like the blocks of TxtReader.
 */
public class EpubReader {

    /**
     * The one shared reader; page views work against it until releaseInstance drops it.
     */
    private static EpubReader instance;

    /**
     * Encoded form of the book path; it names both the saved structure and the cover file in the
     * cache dir.
     */
    private String key;
    private ZipFile zip;
    private BookCache cache;
    /**
     * True when the structure came from the store, so that finishLoad does not write it back.
     */
    private boolean fromCache;
    /**
     * Holds the spine chapter number of each loaded slot, read through get, getLast and indexOf.
     */
    private final PageIndex indexer = new PageIndex();

    public static EpubReader getInstance() {
        if (instance == null) {
            instance = new EpubReader();
        }
        return instance;
    }

    /**
     * A failed close is only printed. The instance is dropped either way, so the next getInstance
     * starts without a book.
     */
    public static void releaseInstance() {
        if (instance != null && instance.zip != null) {
            try {
                instance.zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

    public boolean loadBook(String path, Object option) {
        try {
            // The zip is opened even when a saved structure exists, because chapters, images and
            // the cover are always read from it.
            zip = new ZipFile(path);
            key = FileNameUtil.encode(path);
            cache = ReaderDataStore.loadBookCache(key);
            fromCache = cache != null;
            if (cache == null) {
                cache = parsePackage();
            }
        } catch (Exception e) {
            // Any failure, such as a file that is not a zip or a zip with no container.xml, leaves
            // no structure and makes loadBook return false.
            e.printStackTrace();
            cache = null;
        }
        // A book whose spine matches no manifest items counts as not loaded.
        return cache != null && !cache.iSpineArray.isEmpty();
    }

    /** Saves the parsed structure for the next opening. */
    public void finishLoad() {
        if (cache != null && !fromCache) {
            ReaderDataStore.saveBookCache(key, cache);
        }
    }

    public void loadInfo(BookData.BookInfo info) {
        if (cache == null) {
            return;
        }
        info.title = cache.iBookName;
        info.author = cache.iAuthor;
        info.intro = cache.iDesc;
        // Counts table of contents entries, falling back to spine chapters for a book that has no
        // table of contents.
        info.chapterCount = cache.iTocArray.isEmpty() ? cache.iSpineArray.size() : cache.iTocArray.size();
        if (cache.iMetaCover != null) {
            byte[] data = read(cache.iMetaCover);
            if (data != null) {
                File file = new File(AppContext.getContext().getCacheDir(), key + "_cover");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(data);
                    out.close();
                    info.imageUrl = "file://" + file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---- package ----

    private BookCache parsePackage() throws Exception {
        // The first rootfile in container.xml that carries full-path names the OPF, and the loop
        // stops there.
        XmlPullParser p = parser("META-INF/container.xml");
        String opf = null;
        while (opf == null && p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.getEventType() == XmlPullParser.START_TAG && "rootfile".equals(name(p))) {
                opf = p.getAttributeValue(null, "full-path");
            }
        }
        if (opf == null) {
            // Without an OPF there is no structure, and loadBook reports failure.
            return null;
        }
        BookCache book = new BookCache();
        BookResourceList resources = new BookResourceList();
        Map<String, BookResource> byId = new HashMap<String, BookResource>();
        Map<String, String> properties = new HashMap<String, String>();
        String coverId = null;
        String tocId = null;
        List<String> spine = new ArrayList<String>();
        p = parser(opf);
        String field = null;
        StringBuilder text = new StringBuilder();
        // One pass over the OPF collects the manifest items, the spine order, the cover hint and
        // the title, creator and description texts.
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            if (e == XmlPullParser.START_TAG) {
                String n = name(p);
                if ("item".equals(n)) {
                    String id = p.getAttributeValue(null, "id");
                    // An item's number is its place in the resource list. Its href is resolved
                    // against the OPF's folder: OPF "OEBPS/content.opf" with href "Text/c1.xhtml"
                    // gives "OEBPS/Text/c1.xhtml".
                    BookResource res = new BookResource(resources.getList().size(), resolve(opf, p.getAttributeValue(null, "href")));
                    String type = p.getAttributeValue(null, "media-type");
                    res.setEncoding(type == null ? "" : type);
                    resources.add(res);
                    byId.put(id, res);
                    // Kept per id so that cover-image and nav items can be found after the pass.
                    properties.put(id, p.getAttributeValue(null, "properties"));
                } else if ("itemref".equals(n)) {
                    spine.add(p.getAttributeValue(null, "idref"));
                } else if ("spine".equals(n)) {
                    tocId = p.getAttributeValue(null, "toc");
                } else if ("meta".equals(n) && "cover".equals(p.getAttributeValue(null, "name"))) {
                    coverId = p.getAttributeValue(null, "content");
                } else if ("title".equals(n) || "creator".equals(n) || "description".equals(n)) {
                    // name strips prefixes, so dc:title, dc:creator and dc:description land here;
                    // text is gathered until the matching end tag.
                    field = n;
                    text.setLength(0);
                }
            } else if (e == XmlPullParser.TEXT && field != null) {
                text.append(p.getText());
            } else if (e == XmlPullParser.END_TAG && field != null && field.equals(name(p))) {
                String value = text.toString().trim();
                // Only the first title and the first creator are kept, while a later description
                // replaces an earlier one.
                if ("title".equals(field) && book.iBookName == null) {
                    book.iBookName = value;
                } else if ("creator".equals(field) && book.iAuthor == null) {
                    book.iAuthor = value;
                } else if ("description".equals(field)) {
                    book.iDesc = value;
                }
                field = null;
            }
        }
        book.iType = "epub";
        // Spine entries are built in itemref order. An idref with no manifest item is dropped, so
        // spine numbers stay without gaps. A resource listed twice in the spine records both of
        // its positions.
        for (int i = 0; i < spine.size(); i++) {
            BookResource res = byId.get(spine.get(i));
            if (res != null) {
                res.iSpineArray.add(book.iSpineArray.size());
                book.iSpineArray.add(res);
            }
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            String prop = entry.getValue();
            // A manifest item with the cover-image property overrides the meta cover hint.
            if (prop != null && prop.contains("cover-image")) {
                coverId = entry.getKey();
            }
        }
        if (coverId != null && byId.get(coverId) != null) {
            book.iMetaCover = byId.get(coverId).getHref();
        }
        // An NCX named by the spine's toc attribute is preferred. Otherwise every item whose
        // properties contain nav is read as an EPUB 3 navigation document.
        BookResource ncx = tocId == null ? null : byId.get(tocId);
        if (ncx != null) {
            parseToc(book, resources, ncx.getHref(), false);
        } else {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                String prop = entry.getValue();
                if (prop != null && prop.contains("nav")) {
                    parseToc(book, resources, byId.get(entry.getKey()).getHref(), true);
                }
            }
        }
        // parseToc added the table of contents entries to this same list, so they are saved with
        // the structure.
        book.setResources(resources);
        return book;
    }

    /** Reads an NCX navMap, or the toc nav of an EPUB 3 navigation document. */
    private void parseToc(BookCache book, BookResourceList resources, String tocHref, boolean nav) throws Exception {
        XmlPullParser p = parser(tocHref);
        // level counts the navPoint or li elements currently open. open holds, for each open
        // level, the entry created at it, or null until one is made.
        int level = 0;
        // An NCX is read whole; in a nav document, only a nav with epub:type toc, or with no type
        // at all, counts.
        boolean inToc = !nav;
        String src = null;
        StringBuilder title = null;
        List<BookResource> open = new ArrayList<BookResource>();
        for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
            String n = e == XmlPullParser.START_TAG || e == XmlPullParser.END_TAG ? name(p) : "";
            if (e == XmlPullParser.START_TAG) {
                if (nav && "nav".equals(n)) {
                    String type = p.getAttributeValue(null, "epub:type");
                    inToc = type == null || type.equals("toc");
                } else if (inToc && ("navPoint".equals(n) || "li".equals(n))) {
                    level++;
                    open.add(null);
                    // Opening a child level marks the enclosing entry as a parent. For navPoint A,
                    // its content, then navPoint B, A's entry already exists when B opens, so A is
                    // flagged.
                    if (open.size() > 1 && open.get(open.size() - 2) != null) {
                        open.get(open.size() - 2).iParentTitle = true;
                    }
                } else if (inToc && "text".equals(n)) {
                    title = new StringBuilder();
                } else if (inToc && "content".equals(n)) {
                    src = p.getAttributeValue(null, "src");
                } else if (inToc && nav && "a".equals(n)) {
                    src = p.getAttributeValue(null, "href");
                    title = new StringBuilder();
                }
            } else if (e == XmlPullParser.TEXT && title != null) {
                title.append(p.getText());
            } else if (e == XmlPullParser.END_TAG) {
                if (nav && "nav".equals(n)) {
                    inToc = false;
                }
                // An NCX entry ends at its content tag, but only after its text has given a title;
                // a nav entry ends at its closing a.
                boolean end = inToc && (nav ? "a".equals(n) : "content".equals(n) && title != null);
                if (end && src != null && !open.isEmpty()) {
                    String href = resolve(tocHref, src);
                    int chapter = spineIndex(book, href);
                    // Entries that point outside the spine are skipped, though src and title are
                    // still reset below.
                    if (chapter >= 0) {
                        // The entry's number is its spine chapter, which getPos returns later.
                        BookResource t = new BookResource(chapter, href);
                        t.setEncoding("");
                        t.setTitle(title.toString().trim());
                        // Top-level entries get level 0.
                        t.iTocLevel = level - 1;
                        t.iTocArray.add(book.iTocArray.size());
                        book.iTocArray.add(t);
                        resources.add(t);
                        open.set(open.size() - 1, t);
                    }
                    src = null;
                    title = null;
                } else if (inToc && ("navPoint".equals(n) || "li".equals(n)) && !open.isEmpty()) {
                    // Closing a level drops its place in open, so later siblings do not flag it as
                    // their parent.
                    level--;
                    open.remove(open.size() - 1);
                }
            }
        }
    }

    private static int spineIndex(BookCache book, String href) {
        // The fragment is cut off before the exact comparison: "OEBPS/c2.xhtml#s1" finds the spine
        // chapter whose href is "OEBPS/c2.xhtml".
        int hash = href.indexOf('#');
        String file = hash >= 0 ? href.substring(0, hash) : href;
        for (int i = 0; i < book.iSpineArray.size(); i++) {
            if (book.iSpineArray.get(i).getHref().equals(file)) {
                return i;
            }
        }
        return -1;
    }

    // ---- chapters ----

    /** The paragraphs and images of spine chapter index. */
    private List<ChartModel.Item> readChapter(int index) {
        List<ChartModel.Item> items = new ArrayList<ChartModel.Item>();
        String href = cache.iSpineArray.get(index).getHref();
        try {
            XmlPullParser p = parser(href);
            StringBuilder sb = new StringBuilder();
            List<String> anchors = new ArrayList<String>();
            // The chapter's own href is the first pending anchor, so the chapter's first item also
            // answers to the bare chapter href.
            anchors.add(href);
            // skip is the depth inside head, script or style; heading is the depth inside h1 to
            // h9; marked is the depth inside u or linked a elements. markedChars counts the
            // characters of the current paragraph seen while marked, and link is the current
            // paragraph's first link target.
            int skip = 0;
            int heading = 0;
            int marked = 0;
            int markedChars = 0;
            String link = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    String n = name(p).toLowerCase();
                    String id = p.getAttributeValue(null, "id");
                    // Inside a skipped element every start tag deepens skip, so that each matching
                    // end tag can be counted off.
                    if (skip > 0 || "head".equals(n) || "script".equals(n) || "style".equals(n)) {
                        skip++;
                        continue;
                    }
                    if (isBlock(n)) {
                        // A block boundary ends the current paragraph before the block's own id is
                        // recorded, so that id anchors the block's text and not the text before
                        // it.
                        flush(items, sb, anchors, heading > 0, markedChars, link);
                        markedChars = 0;
                        link = null;
                    }
                    if (id != null) {
                        anchors.add(href + "#" + id);
                    }
                    if (n.length() == 2 && n.charAt(0) == 'h' && Character.isDigit(n.charAt(1))) {
                        heading++;
                    } else if ("a".equals(n) && p.getAttributeValue(null, "href") != null || "u".equals(n)) {
                        // Reached for an a with href or for any u, since && binds before ||; an a
                        // without href is not marked.
                        marked++;
                        if ("a".equals(n) && link == null) {
                            // Only the first link in a paragraph becomes its target.
                            link = resolve(href, p.getAttributeValue(null, "href"));
                        }
                    } else if ("img".equals(n) || "image".equals(n)) {
                        String src = p.getAttributeValue(null, "src");
                        if (src == null) {
                            src = p.getAttributeValue(null, "xlink:href");
                        }
                        if (src != null) {
                            // Text before an image becomes its own item, so the image keeps its
                            // place in reading order. Pending anchors go to that text when there
                            // is any, and otherwise to the image.
                            flush(items, sb, anchors, heading > 0, markedChars, link);
                            markedChars = 0;
                            link = null;
                            items.add(imageItem(resolve(href, src), anchors));
                        }
                    }
                } else if (e == XmlPullParser.END_TAG) {
                    String n = name(p).toLowerCase();
                    if (skip > 0) {
                        skip--;
                        continue;
                    }
                    if (isBlock(n)) {
                        flush(items, sb, anchors, heading > 0, markedChars, link);
                        markedChars = 0;
                        link = null;
                    }
                    if (n.length() == 2 && n.charAt(0) == 'h' && Character.isDigit(n.charAt(1))) {
                        heading--;
                    } else if (("a".equals(n) || "u".equals(n)) && marked > 0) {
                        marked--;
                    }
                } else if ((e == XmlPullParser.TEXT || e == XmlPullParser.ENTITY_REF) && skip == 0) {
                    String t = p.getText();
                    if (t == null) {
                        continue;
                    }
                    // Runs of whitespace become one space, and a paragraph never starts with one.
                    t = t.replaceAll("[ \\t\\r\\n]+", " ");
                    if (sb.length() == 0) {
                        t = t.replaceAll("^ +", "");
                    }
                    sb.append(t);
                    if (marked > 0) {
                        // Only the trimmed length counts; flush compares it with the paragraph's
                        // length.
                        markedChars += t.trim().length();
                    }
                }
            }
            // Ends the last paragraph. A parse error skips this line and returns the items read so
            // far.
            flush(items, sb, anchors, false, markedChars, link);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return items;
    }

    private static boolean isBlock(String n) {
        return "p".equals(n) || "div".equals(n) || "br".equals(n) || "li".equals(n) || "tr".equals(n)
                || "blockquote".equals(n) || "section".equals(n) || "pre".equals(n) || "dt".equals(n) || "dd".equals(n)
                || (n.length() == 2 && n.charAt(0) == 'h' && Character.isDigit(n.charAt(1)));
    }

    private static void flush(List<ChartModel.Item> items, StringBuilder sb, List<String> anchors, boolean heading, int markedChars, String link) {
        // The buffer is emptied even when its text is blank, but blank text makes no item and
        // leaves the pending anchors for the next one.
        String text = sb.toString().trim();
        sb.setLength(0);
        if (text.length() == 0) {
            return;
        }
        ChartModel.Item item = new ChartModel.Item();
        item.text = text;
        item.heading = heading;
        item.link = link;
        // A paragraph is underlined when its marked text covers all of it. "see chapter 2" wholly
        // inside a link gives 13 of 13; in "go here" with only "here" linked, it is 4 of 7.
        item.underlined = markedChars >= text.length();
        if (!anchors.isEmpty()) {
            // Anchors are copied and then cleared, so each one belongs to exactly one item.
            item.anchors = new ArrayList<String>(anchors);
            anchors.clear();
        }
        items.add(item);
    }

    private ChartModel.Item imageItem(String src, List<String> anchors) {
        ChartModel.Item item = new ChartModel.Item();
        item.image = src;
        // Only the bounds are decoded, to size the item; width and height stay at their defaults
        // when the entry is missing.
        byte[] data = read(src);
        if (data != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            item.imageWidth = options.outWidth;
            item.imageHeight = options.outHeight;
        }
        if (!anchors.isEmpty()) {
            item.anchors = new ArrayList<String>(anchors);
            anchors.clear();
        }
        return item;
    }

    public Bitmap loadImage(String href) {
        byte[] data = read(href);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Loads chapter alone in the slots; null when out of range. */
    public Object getPage(int chapter, boolean reset) {
        // reset is not read. Every call clears the slots and makes this chapter the only one.
        if (cache == null || chapter < 0 || chapter >= cache.iSpineArray.size()) {
            return null;
        }
        indexer.clear();
        indexer.addLast(chapter);
        return readChapter(chapter);
    }

    /** The chapter after the last slot (forward) or before the first; null at either end. */
    public Object loadPage(boolean forward) {
        // When extend gives a negative number, no chapter is read.
        int next = indexer.extend(forward, getChapterCount());
        return next < 0 ? null : readChapter(next);
    }

    /** Slot of the chapter, or -1 when it is not loaded. */
    public int getChapterIndex(int chapter) {
        return indexer.indexOf(chapter);
    }

    public int getChapterCount() {
        return cache == null ? 0 : cache.iSpineArray.size();
    }

    public int getChapterStart(int slot) {
        return indexer.get(slot);
    }

    public double getProgress(int slot) {
        // Share of chapters before this slot's chapter: chapter 3 of 10 gives 0.3.
        return (double) indexer.get(slot) / getChapterCount();
    }

    public double getTotalProgress() {
        // Counts the last loaded chapter as read: chapter 9 of 10 gives 1.0.
        return (indexer.getLast() + 1.0D) / getChapterCount();
    }

    public int getFirstChapter() {
        return indexer.get(0);
    }

    public int getLastChapter() {
        return indexer.getLast();
    }

    public void dropFirstPage() {
        indexer.removeAt(0);
    }

    public void dropLastPage() {
        indexer.removeAt(indexer.size() - 1);
    }

    /**
     * The table of contents as maps of "name", "pos" (spine chapter), "offset" (char offset of the
     * entry's anchor in the chapter) and "percent".
     */
    public List<Map<String, Object>> getChapterList(int[] focus) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (cache == null) {
            return list;
        }
        // Each chapter is parsed at most once here, even when several entries point into it.
        Map<Integer, List<ChartModel.Item>> parsed = new HashMap<Integer, List<ChartModel.Item>>();
        for (BookResource t : cache.iTocArray) {
            int chapter = (int) t.getPos();
            int offset = 0;
            // Only an entry with a fragment is searched; one that points at a whole file starts at
            // offset 0.
            if (t.getHref().indexOf('#') >= 0) {
                if (!parsed.containsKey(chapter)) {
                    parsed.put(chapter, readChapter(chapter));
                }
                int pos = 0;
                for (ChartModel.Item item : parsed.get(chapter)) {
                    if (item.anchors != null && item.anchors.contains(t.getHref())) {
                        offset = pos;
                        break;
                    }
                    // The offset counts each paragraph as its length plus one and each image as
                    // two. "Intro", then an image, then the anchored item gives 6 + 2 = 8.
                    pos += item.image != null ? 2 : item.text.length() + 1;
                }
            }
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("name", t.getTitle());
            entry.put("pos", chapter);
            entry.put("offset", offset);
            // The percent comes from the spine chapter alone: chapter 3 of 12 gives 25.0.
            entry.put("percent", chapter * 100.0D / getChapterCount());
            list.add(entry);
        }
        return list;
    }

    /**
     * The table of contents entry of href, or with a null href the last entry at or before chapter
     * pos[0]; pos[0] becomes -1 when there is none.
     */
    public Map<String, Object> lookup(int[] pos, String href) {
        BookResource found = null;
        if (cache != null) {
            for (BookResource t : cache.iTocArray) {
                // With an href, the first exact match wins. Without one, each entry at or before
                // pos[0] replaces the previous match, so the last such entry in table order is
                // kept. Entries on chapters 0, 2 and 5 with pos[0] of 3 give the one on chapter 2.
                if (href != null ? t.getHref().equals(href) : t.getPos() <= pos[0]) {
                    found = t;
                    if (href != null) {
                        break;
                    }
                }
            }
        }
        if (found == null) {
            if (href == null) {
                // Only the chapter search reports a miss through pos[0]; an href miss leaves
                // pos[0] as it was.
                pos[0] = -1;
            }
            return null;
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", found.getTitle());
        map.put("pos", (int) found.getPos());
        return map;
    }

    // ---- zip ----

    private XmlPullParser parser(String entry) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        // Relaxed mode lets loosely written XHTML parse. With DOCTYPE processing off, the common
        // named entities are defined by hand below.
        p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        p.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        byte[] data = read(entry);
        if (data == null) {
            // A missing entry throws, which fails loadBook's parse or leaves a chapter with no
            // items.
            throw new IOException("missing " + entry);
        }
        p.setInput(new java.io.ByteArrayInputStream(data), null);
        String[] entities = {"nbsp", "\u00a0", "ensp", "\u2002", "emsp", "\u2003", "mdash", "\u2014", "hellip", "\u2026",
                "ldquo", "\u201c", "rdquo", "\u201d", "lsquo", "\u2018", "rsquo", "\u2019", "middot", "\u00b7"};
        for (int i = 0; i < entities.length; i += 2) {
            p.defineEntityReplacementText(entities[i], entities[i + 1]);
        }
        return p;
    }

    private byte[] read(String entry) {
        try {
            // Returns null for an entry that is not in the zip; a read error also gives null
            // instead of throwing.
            ZipEntry ze = zip.getEntry(entry);
            if (ze == null) {
                return null;
            }
            InputStream in = zip.getInputStream(ze);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The whole entry is buffered in memory.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Drops any prefix, so "dc:title" reads as "title" and "opf:item" as "item".
     */
    private static String name(XmlPullParser p) {
        String n = p.getName();
        int colon = n.indexOf(':');
        return colon >= 0 ? n.substring(colon + 1) : n;
    }

    /** Resolves href against the directory of base; both are zip entry names. */
    private static String resolve(String base, String href) {
        // A fragment-only href stays in base's file: base "OEBPS/c1.xhtml#a" with "#n2" gives
        // "OEBPS/c1.xhtml#n2".
        if (href.startsWith("#")) {
            int hash = base.indexOf('#');
            return (hash >= 0 ? base.substring(0, hash) : base) + href;
        }
        int slash = base.lastIndexOf('/');
        String path = (slash >= 0 ? base.substring(0, slash + 1) : "") + href;
        List<String> parts = new ArrayList<String>();
        // Empty and "." segments vanish, and ".." removes the one before it, never going above the
        // zip root. Base "OEBPS/Text/c1.xhtml" with "../Images/a%20b.jpg" becomes "OEBPS/Images/a
        // b.jpg".
        for (String part : path.split("/")) {
            if ("..".equals(part)) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (part.length() > 0 && !".".equals(part)) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        // Percent escapes are decoded last, so the result compares against the zip's plain entry
        // names.
        return android.net.Uri.decode(sb.toString());
    }
}
