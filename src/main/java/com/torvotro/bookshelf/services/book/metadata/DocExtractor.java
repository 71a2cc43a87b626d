/*
 * Turns an unpacked EPUB's package metadata into stored reading data for one book.
 * extractMetadataPath and extractDocs both read META-INF/container.xml in the book folder to find
 * the package file. extractDocs then walks the spine: it stores one DBDocument per reading-order
 * entry, attaches other entries to the preceding document as footnotes, encrypts content files
 * when the book requires it, and posts progress events. It finishes by calling
 * setLastReadBlrToFirstOpeningLandingDocument, which can also be called alone with a null document
 * so that it reparses the package file.
 */
package com.torvotro.bookshelf.services.book.metadata;

import android.util.Log;

import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBDocument;
import com.torvotro.bookshelf.datamodel.DBFootnote;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.utils.XMLDocument;
import com.torvotro.bookshelf.utils.XMLNode;
import com.torvotro.bookshelf.utils.v4.encryptionUtils.EncryptionProvider;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Vector;

public class DocExtractor
{
    /**
     * Book folder. It is joined directly to relative names such as "META-INF" with no separator
     * added, so it must end in one.
     */
    String path;
    DBBook book;
    
    //Constructors do not require a context param.
    public DocExtractor(DBBook b)
    {
        book = b;
        path = BookshelfApp.getPathForBook(b);   
    }
    
    public void extractMetadataPath() throws Exception
    {
        XMLDocument xd = XMLDocument.parseXMLFileWithFilename(path + "META-INF" + File.separator + "container.xml");
        XMLNode n = xd.elementWithName("rootfile");
        // full-path is relative to the book folder, so "OEBPS/content.opf" becomes path +
        // "OEBPS/content.opf".
        book.setMetadataPath(path + n.attributeValueForAttribute("full-path"));
        book.update();
    }
    
    public void extractDocs(String coverIdRef) throws Exception
    {
        XMLDocument xd = XMLDocument.parseXMLFileWithFilename(path + "META-INF" + File.separator + "container.xml");
        XMLNode container = xd.elementWithName("rootfile");
        book.setMetadataPath(path + container.attributeValueForAttribute("full-path"));
        
        // Copies the favorite flag from the book's stored record onto this instance, so the update
        // below writes back the flag that was already stored.
        DBBook preBook = DBBook.findBookByBookID(book.getBookID());
        book.setFavorite(preBook.isFavorite());
        book.update();
        
        //make a dictionary of the metadata.
        XMLDocument metaDict = XMLDocument.parseXMLFileWithFilename((book.getMetadataPath()));
        
        //prepare for looping.
        XMLNode spine = metaDict.elementWithName("spine");
        Vector<XMLNode> items = spine.elementsWithName("itemref");
        XMLNode manifest = metaDict.elementWithName("manifest");
        Vector<DBDocument> docs = new Vector<DBDocument>();
        
        // counter counts every spine item and drives progress. orderCounter counts only stored
        // documents, so a skipped sample entry leaves no gap in the offsets.
        int counter = 0;
        int orderCounter = 0;
        for(XMLNode item : items) {
            String linear = item.attributeValueForAttribute("linear");
            
            String itemRef = item.attributeValueForAttribute("idref");
            // An entry whose linear attribute is absent, "yes" or "no" (any case) becomes a
            // document. The cover and coverpage tests matter only for other linear values, and
            // only while no document is stored yet. Every remaining entry is handled as a
            // footnote.
            if(linear == null ||(
                    linear.equalsIgnoreCase("yes") ||
                    linear.equalsIgnoreCase("no") || 
                    (docs.size() == 0 && itemRef.equalsIgnoreCase("cover")) ||
                    (docs.size() == 0 && itemRef.equalsIgnoreCase("coverpage")))) {
                XMLNode i = manifest.elementWithAttributeValueForAttribute(itemRef,"id");
                if (book.isSample() && i.attributeValueForAttribute("href").length() == 0) // Don't know how to handle Samples yet.
                    Log.i("Bookshelf","Don't know how to handle Samples yet.");
                else {
                    DBDocument d = new DBDocument();
                    d.setHref(i.attributeValueForAttribute("href"));
                    d.setIdentifier(i.attributeValueForAttribute("id"));
                    d.setMediaType(i.attributeValueForAttribute("media-type"));
                    d.setOffset(orderCounter++);
                    d.setBookID(book.getBookID());
                    d.update();
                    docs.add(d);
                    boolean shouldEncrypt = true;
                    // The item whose idref matches coverIdRef, ignoring case, is left unencrypted.
                    // With a null coverIdRef, every document is encrypted when the book asks for
                    // encrypted content.
                    if(coverIdRef != null && itemRef.equalsIgnoreCase(coverIdRef)){
                        shouldEncrypt = false;
                    }
                    if(book.isEncryptContent() && shouldEncrypt){
                        EncryptionProvider.getInstance().generateSecretKey(null).encryptSingleDocumentHtmlFile(book, d.getHref());
                    }
                }
            } else {
                // The footnote is linked to the most recently stored document in two ways: as a
                // DBFootnote row, and by copying its href and id onto that document. A second
                // footnote after the same document overwrites those two fields.
                DBDocument currentDoc = docs.lastElement();
                if (currentDoc!=null)
                {
                    XMLNode footnote = manifest.elementWithAttributeValueForAttribute(item.attributeValueForAttribute("idref"),"id");
                    DBFootnote fn = new DBFootnote();
                    fn.setHref(footnote.attributeValueForAttribute("href"));
                    fn.setIdentifier(footnote.attributeValueForAttribute("id"));
                    fn.setDocumentID(currentDoc.getId());
                    fn.update();
                    currentDoc.setFootnoteHref(fn.getHref());
                    currentDoc.setFootnoteIdentifier(fn.getIdentifier());
                    currentDoc.update();
                }                
            }            
            counter++;
            //distribute events so they get eaten up every once in a while.
            if(counter % 20 == 0){
                // Posted every 20 spine items, this maps the pass into the range 0.5 to 0.75. With
                // 100 items, counter 40 gives 0.4 and posts 0.6. A final block of fewer than 20
                // items posts nothing.
                float downloadPercent = (float)counter / items.size();
                double percentDownloaded = 0.5 + downloadPercent / 4d;
                EventBus.getDefault().post(new EvtEBookDownload(book, EvtEBookDownload.EBOOKDOWNLOADSTATE.PROGRESS, percentDownloaded));
            }
        }
        setLastReadBlrToFirstOpeningLandingDocument(metaDict);
    }

    /**
     * Finds the first guide reference of type "text". If a stored document of this book has that
     * href and the book has no last-read location yet, it sets the location to
     * "bookID|identifier", so book 12 with document "ch01" gives "12|ch01". Returns the href
     * found, or null, whether or not a location was set. A failed update is printed, not thrown.
     */
    public String setLastReadBlrToFirstOpeningLandingDocument(XMLDocument metaDict) {
        String guideHref = null;
        if(metaDict == null) {
            metaDict = XMLDocument.parseXMLFileWithFilename(book.getMetadataPath());
        }

        if (metaDict != null && metaDict.elementWithName("guide") !=null ){
            Vector<XMLNode> references = metaDict.elementWithName("guide").elementsWithName("reference");
            if (references != null) {
                for (XMLNode refItem : references) {
                    if (refItem.attributeValueForAttribute("type").equals("text")) {
                        guideHref = refItem.attributeValueForAttribute("href");
                        break;
                    }
                }
                if (guideHref != null) { //Based on the href, get document Identifier
                    DBDocument d = DBDocument.findDocumentByHRefInBook(book.getBookID(), guideHref);
                    if (d != null && book.getLastReadBLR() == null) { //If first time in book, set lastReadBlr to a known user start location
                        String lrb = book.getBookID() + "|" + d.getIdentifier();
                        book.setLastReadBLR(lrb);
                        try {
                            book.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return guideHref;
    }

}
