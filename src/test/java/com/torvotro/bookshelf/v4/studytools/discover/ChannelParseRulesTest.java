/*
 * Checks ChannelInfo's reading of a channel's JSON, DiscoveryItemParseUtils and DBDiscovery's
 * hash. ChannelInfo takes its row type, shape, colours, spacing and alignment from the display
 * object and falls back to defaults when that object or a key is missing. It puts a channel's own
 * media into an untitled wrapper channel ahead of its sub-channels. DiscoveryItemParseUtils splits
 * one media into one item per format. The JSON uses single quotes, which org.json accepts, and
 * MEDIA is reused as a standalone media and as channel content.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Gravity;

import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.browse.data.ChannelType;
import com.torvotro.browse.data.ImageShape;

import com.torvotro.bookshelf.datamodel.DBDiscovery;
import com.torvotro.bookshelf.settings.AppSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

/** Rules of the channel reply parsing: ChannelInfo's JSON and DiscoveryItemParseUtils. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelParseRulesTest {

    /**
     * A free media with both an e-book and an audiobook, neither in the library; each format
     * carries its own book id and SKU.
     */
    private static final String MEDIA = "{'media_id':1201,'title':'Both Ways','authors':[{'id':9,'first_name':'A','last_name':'B'}],"
            + "'cover':{'full_url':'u'},'browse_image':'b',"
            + "'ebook':{'book_id':3201,'sku':'EB3201','media_id':1201,'price':0,'user_info':{'in_library':false}},"
            + "'audiobook':{'book_id':3202,'sku':'AB3202','media_id':1201,'price':0,'user_info':{'in_library':false}}}";

    @Before
    public void signedInUser() {
        // Items are parsed for the signed-in user (their files live under the user's folder).
        AppSettings.getInstance().setEmail("reader@bookshop.example");
    }

    @Test
    public void displayObjectSetsTypeColoursAlignmentAndDefaults() throws Exception {
        // A display object with every key set except the producer colour and the spacing, whose
        // defaults are checked below; the colour has no leading '#'.
        ChannelInfo channel = new ChannelInfo(new JSONObject("{'id':'c','name':'C','is_see_more':true,"
                + "'display':{'format':'carousel','width':100,'height':150,'shape':'circle','show_title':true,"
                + "'item_title_color':'ff0000','text_alignment':'right'}}"), false, false);

        assertEquals(ChannelType.CAROUSEL, channel.getChannelType());
        assertEquals(ImageShape.CIRCLE, channel.getShape());
        // The six hex digits are read as RGB, so 'ff0000' gives Color.RED.
        assertEquals(Color.RED, channel.getFirstLineTextColor());
        assertEquals("absent producer colour is white", Color.WHITE, channel.getSecondLineTextColor());
        assertEquals("absent spacing is 10", 10, channel.getSpacing());
        // 'right' is turned into Gravity.END, not Gravity.RIGHT.
        assertEquals(Gravity.END, channel.getTextAlignmentGravity());
        assertTrue(channel.isShowChannelTitle());
        assertTrue(channel.isSeeMore());
    }

    @Test
    public void channelWithoutDisplayIsASquareHorizontalList() throws Exception {
        // No display object, so the row type and shape take their defaults; browse_image holds the
        // text "null", not a JSON null.
        ChannelInfo channel = new ChannelInfo(new JSONObject("{'id':'c','name':'C','image':'i','browse_image':'null'}"), false, false);

        assertEquals(ChannelType.HORIZONTAL_LIST, channel.getChannelType());
        assertEquals(ImageShape.SQUARE, channel.getShape());
        assertEquals("a \"null\" browse image falls back to the image", "i", channel.getDiscoverCoverUrl());
    }

    @Test
    public void mediaOfAChannelReplyAreWrappedInAChannelAheadOfTheSubChannels() throws Exception {
        // The content lists a sub-channel first and a direct media second.
        JSONObject reply = new JSONObject("{'id':'top','name':'Top','display':{'format':'h-list','width':90},'content':["
                + "{'channel':{'id':'sub','name':'Sub','content':[{'media':" + MEDIA + "}]}},"
                + "{'media':" + MEDIA + "}]}");

        // Despite the content order, the direct media end up in a wrapper at index 0 and the
        // sub-channel at index 1.
        ChannelInfo channel = new ChannelInfo(reply, true, false);

        assertEquals(2, channel.getItemsToDisplay().size());
        ChannelInfo wrapper = (ChannelInfo) channel.getItemsToDisplay().get(0);
        assertNull(wrapper.getTitle());
        // The wrapper has no title of its own but copies the parent's display, here a width of 90.
        assertEquals("wrapper takes the parent's display", 90, wrapper.getWidth());
        // Two items because the one media splits into an e-book and an audiobook.
        assertEquals(2, wrapper.getItemsToDisplay().size());
        ChannelInfo sub = (ChannelInfo) channel.getItemsToDisplay().get(1);
        assertEquals("Sub", sub.getTitle());
        assertEquals("sub-channel items are not wrapped", 2, sub.getItemsToDisplay().size());
        // The sub-channel's formats are flagged from its items: one e-book and one audiobook.
        assertTrue(sub.hasEbooks() && sub.hasAudioBooks());
        assertTrue(channel.hasSubChannels());
    }

    @Test
    public void oneMediaWithBothFormatsGivesAnEBookThenAnAudiobook() throws Exception {
        // The e-book item comes first, then the audiobook.
        List<DiscoveryItem> items = DiscoveryItemParseUtils.getDiscoveryItemsForMediaJSON(new JSONObject(MEDIA));

        assertEquals(2, items.size());
        assertEquals(LibraryItem.ItemType.E_BOOK, items.get(0).getItemType());
        assertEquals("EB3201", items.get(0).getSku());
        // Each item's media JSON keeps only its own format's key, so the two items do not share a
        // format.
        assertFalse(items.get(0).getMediaItemJSON().has("audiobook"));
        assertEquals(LibraryItem.ItemType.AUDIOBOOK, items.get(1).getItemType());
        assertFalse(items.get(1).getMediaItemJSON().has("ebook"));
        assertEquals("Both Ways", items.get(1).getTitle());
    }

    @Test
    public void mediaWithoutFormatsGivesNoItems() throws Exception {
        // A media with neither ebook nor audiobook gives no items.
        assertTrue(DiscoveryItemParseUtils.getDiscoveryItemsForMediaJSON(new JSONObject("{'media_id':5,'title':'x','cover':{'full_url':'u'}}")).isEmpty());
        // A null media gives an empty list, not an exception.
        assertTrue(DiscoveryItemParseUtils.getDiscoveryItemsForMediaJSON(null).isEmpty());
    }

    @Test
    public void storedChannelHashIsTheWholeMd5OfItsJson() throws Exception {
        // The MD5 of {"id":"c"} has a byte below 0x10 (03), whose leading zero the hex must keep.
        JSONObject channel = new JSONObject("{'id':'c'}");
        // HexFormat writes two hex digits per byte, so the expected string is the full
        // 32-character hex of the MD5 of the JSON's toString text, which DBDiscovery hashes in the
        // same way.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(channel.toString().getBytes()));

        assertEquals(md5, new DBDiscovery(channel).getHash());
    }
}
