/*
 * Builds the stored table of contents for one book as a tree of DBTOCItem rows. It uses an EPUB 3
 * navigation document when the package lists one, and otherwise an EPUB 2 NCX file. Each format
 * runs in two passes: a counting pass fills totalTOCItems, then step is reset and a building pass
 * creates the items recursively. The building pass posts progress in the range 0.75 to 1.0 every
 * ten steps, as 0.75 + step / totalTOCItems / 4. Both builders first store a root item labeled
 * with the book title and empty content, and top-level entries hang under it with their position
 * as offset.
 */
package com.torvotro.bookshelf.services.book.metadata;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBTOCItem;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.utils.XMLDocument;
import com.torvotro.bookshelf.utils.XMLNode;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Vector;

import timber.log.Timber;

public class TocExtractor
{
    /**
     * Shared by the counting and building passes. Each extract method resets both fields before
     * building, so the item methods should only run after a count.
     */
    private int totalTOCItems;
    private int step;
    DBBook book;
    
    public TocExtractor(DBBook b)
    {
        book = b;
    }
    
    /**
     * Counts this navPoint and, recursively, every nested navPoint, so the total covers all
     * depths.
     */
    void enumerateTOCItem(XMLNode n)
    {
        totalTOCItems += 1;
        
        //call for each child.
        Vector<XMLNode> navPoints = n.elementsWithName("navPoint");
        for(XMLNode navPoint : navPoints)
            enumerateTOCItem(navPoint);
    }

    /**
     * Counts this li, then every li in its own ol. An li without an ol ends that branch.
     */
    void enumerateTOCItemForEpubVer3(XMLNode n) {
        totalTOCItems += 1;
        XMLNode ol = n.elementWithName("ol");
        if (ol == null)
            return;
        Vector<XMLNode> liItems = ol.elementsWithName("li");
        for(XMLNode li : liItems) {
            enumerateTOCItemForEpubVer3(li);
        }
    }
    
    /**
     * The label comes from span, else from a. An li with neither throws. Example content:
     * "../Text/ch1.xhtml#p3" becomes "../Text/ch1.xhtml" and then "Text/ch1.xhtml". A missing or
     * empty href becomes "upsell.xml".
     */
    DBTOCItem itemFromXMLForEpubVer3(XMLNode n) {
        DBTOCItem item = new DBTOCItem();
        XMLNode span = n.elementWithName("span");
        if (span == null)
            span = n.elementWithName("a");
        item.setLabel(span.value);
        item.setContent(span.attributeValueForAttribute("href"));
        if (item.getContent() == null || item.getContent().length() == 0)
            item.setContent("upsell.xml");
        // Remove the data past the "#"
        if(item.getContent().contains("#")) {
            item.setContent(item.getContent().substring(0,item.getContent().indexOf("#")));
        }
        // Only the text after the first "../" is kept, so "a/../../b.xhtml" becomes "../b.xhtml".
        if (item.getContent().contains("../"))
            item.setContent(item.getContent().substring(item.getContent().indexOf("../") + 3));
        item.setBookID(book.getBookID());
        // Stored before its children are built, which then record item.getId() as their parent.
        item.update();
        
        XMLNode ol = n.elementWithName("ol");
        if (ol == null)
            return item;
        
        // In this format, step advances only for items that have a nested list, plus once per
        // top-level item in extractTocForEpubVersion3.
        step += 1;
        if (step % 10 == 0)
            EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.75 + ((double)step / (double)totalTOCItems / 4)));
        
        Vector<XMLNode> liItems = ol.elementsWithName("li");
        
        //Add a DBTOCItem, and if any children are found, add those too.
        int counter = 0;
        for(XMLNode li : liItems) {
            // The child is stored once inside the recursive call without a parent, then updated
            // again here with its parent, book and position.
            DBTOCItem dbitem = itemFromXMLForEpubVer3(li);
            dbitem.setParentID(item.getId());
            dbitem.setBookID(book.getBookID());
            dbitem.setOffset(counter);
            dbitem.update();
            counter++;
        }
        
        return item;
    }
    
    DBTOCItem itemFromXML(XMLNode n)
    {
        DBTOCItem item = new DBTOCItem();
        // A navPoint without navLabel gets an empty label. One with navLabel is expected to have a
        // text child.
        if (n.elementWithName("navLabel") != null)
            item.setLabel(n.elementWithName("navLabel").elementWithName("text").value);
        else
            // ignore null navLabel. Instead use empty label
            item.setLabel("");

        // Content is the src cut at its first "#", so "ch2.xhtml#sec1" becomes "ch2.xhtml". "#top"
        // becomes "" and then "upsell.xml", as does a missing content element or src.
        if (n.elementWithName("content") != null && n.elementWithName("content").attributeValueForAttribute("src") != null) {
            int pos = n.elementWithName("content").attributeValueForAttribute("src").indexOf("#");

            if(pos != -1)
                item.setContent(n.elementWithName("content").attributeValueForAttribute("src").substring(0, pos));
            else
                item.setContent(n.elementWithName("content").attributeValueForAttribute("src"));
        } else {
            item.setContent("upsell.xml");
        }

        if (item.getContent().length() == 0) {
                item.setContent("upsell.xml");
        }

        item.setBookID(book.getBookID());
        item.update();

        // Here step advances for every navPoint at any depth, the same set that enumerateTOCItem
        // counted.
        step += 1;
        if (step % 10 == 0)
            EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.75 + ((double)step / (double)totalTOCItems / 4)));

        //Now do the children.
        Vector<XMLNode> points = n.elementsWithName("navPoint");
        int counter = 0;
        for(XMLNode navPoint : points)
        {
            if(navPoint != null)
            {
                DBTOCItem dbitem = itemFromXML(navPoint);
                if(dbitem == null)
                    continue;
                dbitem.setParentID(item.getId());
                dbitem.setBookID(book.getBookID());
                dbitem.setOffset(counter);
                dbitem.update();
                counter++;
            }
            else
            {
                continue;
            }
        }
        return item;
    }

    /**
     * Looks only at the fixed location OEBPS/content.opf and finds the manifest item whose
     * properties attribute is "nav". Returns that item's href resolved against the OEBPS folder,
     * or null when the file, the nav item or its href is missing.
     */
    public String extractEpubVer3TocFileName() {
        String rootPath = BookshelfApp.getPathForBook(book);
        String contentPath = rootPath + "OEBPS" + File.separator + "content.opf";

        File contentFile = new File(contentPath);
        if (!contentFile.exists())
            return null;

        XMLDocument xd = XMLDocument.parseXMLFileWithFilename(contentPath);
        XMLNode manifest = xd.elementWithName("manifest");
        XMLNode toc = manifest.elementWithAttributeValueForAttribute("nav", "properties");
        if (toc == null)
            return null;

        String tocName = toc.attributeValueForAttribute("href");
        if (tocName == null)
            return null;
        return rootPath + "OEBPS" + File.separator + tocName;
    }

    private void extractTocForEpubVersion3(String fileName) throws Exception {
        if (fileName == null)
            return;
        File toc = new File(fileName);
        if (!toc.exists())
            return;

        // Expects a body > nav > ol structure. If one of these is missing, the chain throws, and
        // extractToc catches that and falls back to the NCX.
        XMLDocument xd = XMLDocument.parseXMLFileWithFilename(fileName);
        XMLNode body = xd.elementWithName("body");
        XMLNode nav = body.elementWithName("nav");
        XMLNode ol = nav.elementWithName("ol");
        
        {
            DBTOCItem item = new DBTOCItem();

            item.setLabel(book.getTitle());
            item.setBookID(book.getBookID());
            item.setContent("");
            // The root item is stored even when the list below turns out to be empty.
            item.update();

            // Every child node of the top ol is taken as an entry. The same list is counted first,
            // so totalTOCItems is nonzero before any progress is posted.
            Vector<XMLNode> liItems = ol.childNodes;
            if (liItems == null || liItems.isEmpty())
                return;


            //Add a DBTOCItem, and if any children are found, add those too.
            int counter = 0;
            totalTOCItems = 0;

            for (XMLNode xn : liItems)
                enumerateTOCItemForEpubVer3(xn); // total of nav/ol/li items
            step = 0;

            for(XMLNode li : liItems) {
                DBTOCItem dbitem = itemFromXMLForEpubVer3(li);
                dbitem.setParentID(item.getId());
                dbitem.setBookID(book.getBookID());
                dbitem.setOffset(counter);
                dbitem.update();
                counter++;
                step += 1;
                if (step % 10 == 0)
                    EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.75 + ((double)step / (double)totalTOCItems / 4)));
            }
        }
    }
    
    private void extractTocForEpubVersion2(String tocPath)
    {
        XMLDocument xd = XMLDocument.parseXMLFileWithFilename(tocPath);
        XMLNode ncx = xd.elementWithName("ncx");
        
        {
            DBTOCItem item = new DBTOCItem();

            item.setLabel(book.getTitle());
            item.setBookID(book.getBookID());
            item.setContent("");
            item.update();

            // These are the top-level navPoints of navMap. Each is counted together with its
            // descendants before any item is built.
            Vector<XMLNode> xtra = ncx.elementWithName("navMap").elementsWithName("navPoint");

            //Add a DBTOCItem, and if any children are found, add those too.
            int counter = 0;
            totalTOCItems = 0;

            for(XMLNode xn : xtra)
                enumerateTOCItem(xn); //once for each top level.
            step = 0;

            for(XMLNode navPoint : xtra)
            {
                if(navPoint != null)
                {
                    DBTOCItem dbitem = itemFromXML(navPoint);

                    if (dbitem != null) {
                        dbitem.setParentID(item.getId());
                        dbitem.setBookID(book.getBookID());
                        dbitem.setOffset(counter);
                        dbitem.update();
                        counter++;
                    }

                    step += 1;
                    if (step % 10 == 0)
                        EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, 0.75 + ((double)step / (double)totalTOCItems / 4)));
                }
            }
        }
    }

    // try "content.opf" first
    public void extractToc() throws Exception
    {
        Timber.tag("dbbookshelf - %s").d("ver 3 TOC file name in TOCExtractor:... %s", extractEpubVer3TocFileName());
        String tocPathVer3 = extractEpubVer3TocFileName();
        // The NCX path the book reports. It is only used when the version 3 path is absent or its
        // extraction throws.
        String tocPathVer2 = book.tocPath();

        // EPUB 3 is preferred. Any exception falls back to the NCX, after the items EPUB 3 stored
        // so far are deleted, and a missing NCX path then throws with the book title in place of
        // the first exception.
        if (tocPathVer3 != null) {
            try {
                extractTocForEpubVersion3(tocPathVer3);
                Timber.d("dbbookshelf - %s", "return from extractTocForEpubVersion3...");
                return;
            }

            catch(Exception e)
            {
                Timber.tag("dbbookshelf - %s").d("Exception in extractTOC...%s", e.toString());
                if (tocPathVer2 == null)
                    throw new Exception("Failed to find NCX file for book " + book.getTitle());
                DBTOCItem.deleteTOCItemsForCurrentBook(book.getBookID());
                extractTocForEpubVersion2(tocPathVer2);
            }
        } else {
            if (tocPathVer2 == null)
                throw new Exception("Failed to find NCX file for book " + book.getTitle());
            extractTocForEpubVersion2(tocPathVer2);
        }
    }

}
