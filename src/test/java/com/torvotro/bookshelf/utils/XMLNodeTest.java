/*
 * Checks the XMLDocument and XMLNode lookups on small OPF, NCX and XHTML snippets. Each test
 * writes its XML to a temporary file through parse(), because XMLDocument is read from a file
 * path. It then walks the tree with elementWithName, elementsWithName and the attribute lookups.
 * The tests show that name lookup ignores case, that elementsWithName returns only direct
 * children, that a missing attribute or match gives null, and how nodeMarkedupContent rebuilds an
 * element's markup around its child elements.
 */
package com.torvotro.bookshelf.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

/** The OPF/NCX lookups the download chain (DocExtractor, TocExtractor, DBFootnote) rests on. */
@RunWith(RobolectricTestRunner.class)
public class XMLNodeTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so files
     * written by parse() never carry over to another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the string as UTF-8 to a new temporary file and hands that file's path to the parser;
     * each call makes its own file, so one test could parse several documents.
     */
    private XMLDocument parse(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return XMLDocument.parseXMLFileWithFilename(file.getPath());
    }

    @Test
    public void opfManifestAndSpineLookups() throws Exception {
        XMLDocument opf = parse("<?xml version=\"1.0\"?><package version=\"2.0\">"
                + "<manifest><item id=\"ncx\" href=\"content.ncx\"/><item id=\"ch1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"fn\" linear=\"no\"/></spine></package>");
        XMLNode manifest = opf.elementWithName("MANIFEST"); // names match ignoring case
        // The arguments are value first, then attribute name: "ch1" on "id" finds the second item,
        // whose href is returned.
        assertEquals("Text/ch1.xhtml", manifest.elementWithAttributeValueForAttribute("ch1", "id").attributeValueForAttribute("href"));
        // The lookup works on any attribute, not only id: the nav item is found by its properties
        // value.
        assertEquals("nav.xhtml", manifest.elementWithAttributeValueForAttribute("nav", "properties").attributeValueForAttribute("href"));
        // When no item matches, the lookup returns null rather than throwing.
        assertNull(manifest.elementWithAttributeValueForAttribute("missing", "id"));
        Vector<XMLNode> itemrefs = opf.elementWithName("spine").elementsWithName("itemref");
        assertEquals(2, itemrefs.size());
        // Index 1 is the second itemref (idref "fn"), the only one that carries linear="no".
        assertEquals("no", itemrefs.get(1).attributeValueForAttribute("linear"));
        // The first itemref has no linear attribute, so the attribute lookup returns null.
        assertNull(itemrefs.get(0).attributeValueForAttribute("linear"));
    }

    @Test
    public void ncxNavPointsAreDirectChildrenAndLabelsNested() throws Exception {
        XMLDocument ncx = parse("<ncx><navMap>"
                + "<navPoint id=\"a\"><navLabel><text>Part 1</text></navLabel><content src=\"ch1.xhtml#s\"/>"
                + "<navPoint id=\"b\"><navLabel><text>Chapter 1</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navPoint>"
                + "<navPoint id=\"c\"><navLabel><text>Part 2</text></navLabel><content src=\"ch3.xhtml\"/></navPoint>"
                + "</navMap></ncx>");
        Vector<XMLNode> top = ncx.elementWithName("ncx").elementWithName("navMap").elementsWithName("navPoint");
        assertEquals(2, top.size()); // the nested navPoint belongs to its parent only
        // value holds the element's text content; the label text sits two levels below the
        // navPoint.
        assertEquals("Part 1", top.get(0).elementWithName("navLabel").elementWithName("text").value);
        assertEquals("ch1.xhtml#s", top.get(0).elementWithName("content").attributeValueForAttribute("src"));
        // The nested navPoint "b" is still reachable, but only through its parent "a".
        assertEquals(1, top.get(0).elementsWithName("navPoint").size());
    }

    @Test
    public void markedUpContentPutsChildrenBackWhereTheyStood() throws Exception {
        XMLDocument doc = parse("<body><p class=\"x\">See <a id=\"n1\">note</a> here &amp; there</p></body>");
        XMLNode p = doc.elementWithName("p");
        // In the expected string, the spaces next to the child element are gone ("See " becomes
        // "See" and " here" becomes "here"), the attribute is kept, and &amp; is written back
        // escaped.
        assertEquals("<p class=\"x\">See<a id=\"n1\">note</a>here &amp; there</p>", p.nodeMarkedupContent());
    }
}
