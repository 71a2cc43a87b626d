package com.torvotro.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;

import com.google.gson.Gson;
import com.torvotro.browse.parse.ChannelDisplay;

import org.junit.Test;

/** Rules of the channel "display" object as Gson reads it. */
public class ChannelDisplayTest {

    private static ChannelDisplay parse(String json) {
        return new Gson().fromJson(json, ChannelDisplay.class);
    }

    @Test
    public void readsTheServerKeys() {
        ChannelDisplay display = parse("{'format':'carousel','show_title':true,'show_items_titles':true,"
                + "'width':120,'height':180,'spacing':12,'shape':'circle'}");

        assertEquals("carousel", display.getFormat());
        assertTrue(display.isShowTitle() && display.isShowItemsTitle());
        assertEquals(120, display.getWidth());
        assertEquals(180, display.getHeight());
        assertEquals(12, display.getSpacing());
        assertEquals("circle", display.getShape());
    }

    @Test
    public void coloursGetAHashAndFallBackToTheDefault() {
        ChannelDisplay display = parse("{'item_title_color':'ff0000','item_producer_color':'#00ff00'}");
        assertEquals("#ff0000", display.getItemTitleColor("#000000"));
        assertEquals("#00ff00", display.getItemProducerColor("#000000"));

        ChannelDisplay noColours = parse("{'item_title_color':'null'}");
        assertEquals("#123456", noColours.getItemTitleColor("#123456"));
        assertEquals("#123456", noColours.getItemProducerColor("#123456"));
    }

    @Test
    public void textAlignmentMapsToGravity() {
        assertEquals(Gravity.END, parse("{'text_alignment':'right'}").getItemTextAlignmentGravity());
        assertEquals(Gravity.START, parse("{'text_alignment':'left'}").getItemTextAlignmentGravity());
        assertEquals(Gravity.CENTER_HORIZONTAL, parse("{'text_alignment':'center'}").getItemTextAlignmentGravity());
        assertEquals(Gravity.CENTER_HORIZONTAL, parse("{}").getItemTextAlignmentGravity());
    }
}
