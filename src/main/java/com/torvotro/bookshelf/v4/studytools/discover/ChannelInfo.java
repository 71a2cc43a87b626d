/*
 * Models one channel row of the discover screen and supplies the browse views with its display
 * settings, its items and a click handler. A channel is built one of three ways: from a server
 * JSON object, from a name plus a list of library items, or from discovery items that were already
 * parsed. Each "media" entry in the JSON becomes one DiscoveryItem per available format (ebook,
 * audiobook). Each "channel" entry becomes a nested ChannelInfo. When content is requested, the
 * media items are grouped into a nested channel placed first. The flags and receivedItemsCount are
 * updated during parsing, by the JSON constructor, by parseContent and by
 * populateWithCachedContent alike. Everything else implements IBrowseChannelItem with constant
 * resource ids and defaults.
 */
package com.torvotro.bookshelf.v4.studytools.discover;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBCategory;
import com.torvotro.bookshelf.datamodel.DBDiscovery;
import com.torvotro.bookshelf.datamodel.DBGenre;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.v4.EvtShowDiscoverySubChannelInfo;
import com.torvotro.bookshelf.v4.studytools.library.LibraryItem;
import com.torvotro.browse.data.BrowseItemType;
import com.torvotro.browse.data.ChannelType;
import com.torvotro.browse.data.ExpandState;
import com.torvotro.browse.data.IBrowseChannelItem;
import com.torvotro.browse.data.IBrowseChannelItemClickListener;
import com.torvotro.browse.data.IBrowseItem;
import com.torvotro.browse.data.ImageShape;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing IBrowseChannelItem lets a ChannelInfo sit inside another channel's content list.
 * That is how both sub-channels and the wrapper channel that groups media items are shown.
 */
public class ChannelInfo implements IBrowseChannelItem {
    /**
     * Values compared by getShape against the display "shape" string. Any other value, including
     * an absent one, maps to a square image.
     */
    public static final String SHAPE_ROUNDED_RECT = "rounded-rect";
    public static final String SHAPE_CIRCLE = "circle";
    public static final String SHAPE_SQUARE = "square";

    /**
     * Format values: isList compares CAROUSEL ignoring case, while getChannelType compares it
     * exactly.
     */
    private static final String CAROUSEL = "carousel";
    private static final String HORIZONTAL_LIST = "h-list";

    /**
     * Defaults applied by the name-and-list constructor, and so also to the base object clone
     * starts from. DEFAULT_SPACING also replaces a spacing of zero read from JSON.
     */
    private static final int DEFAULT_WIDTH = 70;
    private static final int DEFAULT_HEIGHT = 110;
    private static final int DEFAULT_SPACING = 10;
    /**
     * Used as both the title and the producer color whenever none is given. The JSON path prefixes
     * '#' to colors it does read, so every stored color has the form Color.parseColor accepts.
     */
    public static final String DEFAULT_TITLE_COLOR = "#ffffff";

    private String id;
    private String name;
    private String language;
    private String imageURL;
    private String format;
    private int width;
    private int height;
    private int spacing;
    /**
     * Mixed list of DiscoveryItem, LibraryItem and nested ChannelInfo objects. getItemsToDisplay
     * returns this same list, not a copy.
     */
    private ArrayList<IBrowseItem> content;
    private String browseImageURL;
    private String shapeString;
    private boolean showTitle;
    private boolean showItemsTitle;
    private String itemTitleColor;
    private boolean showItemProducer;
    private String itemProducerColor;
    private int itemTextAlignmentGravity;
    private String itemProducerText;
    private boolean isSeeMore;

    /**
     * itemsCount is the server's "content_total" and defaults to 0 when absent. receivedItemsCount
     * adds up the lengths of every content array parsed into this channel, including entries later
     * skipped because they are not objects.
     */
    private int itemsCount;
    private int receivedItemsCount = 0;

    /**
     * Set to true as matching content is parsed. hasEbooks and hasAudioBooks are never cleared
     * once set.
     */
    private boolean hasEbooks = false;
    private boolean hasAudioBooks = false;
    private boolean hasSubChannels = false;

    /**
     * Builds the wrapper channel that holds the parsed media items of a parent channel, copying
     * the parent's display settings. shapeString is not assigned here, so getShape on the wrapper
     * yields SQUARE. name stays null and itemsCount stays 0.
     */
    ChannelInfo(String id, String format, int width, int height, int spacing,
                boolean showTitle, boolean showItemsTitle,
                List<DiscoveryItem> items, String itemTitleColor,
                boolean showItemProducer, String itemProducerColor,
                int itemTextAlignmentGravity, String itemProducerText) {
        this.id = id;
        content = new ArrayList<>();
        content.addAll(items);
        this.name = null;
        this.language = "en";
        this.imageURL = "";
        this.browseImageURL = "";
        this.isSeeMore = false;

        this.format = format;
        this.width = width;
        this.height = height;
        this.spacing = spacing;
        this.itemsCount = 0;
        this.showTitle = showTitle;
        this.showItemsTitle = showItemsTitle;
        this.itemTitleColor = itemTitleColor;
        this.showItemProducer = showItemProducer;
        this.itemProducerColor = itemProducerColor;
        this.itemTextAlignmentGravity = itemTextAlignmentGravity;
        this.itemProducerText = itemProducerText;

        // Derives the format flags from the item types: one ebook among ten audiobooks still sets
        // both flags.
        for (DiscoveryItem item : items) {
            if (item.getItemType() == LibraryItem.ItemType.E_BOOK) {
                hasEbooks = true;
            } else if (item.getItemType() == LibraryItem.ItemType.AUDIOBOOK) {
                hasAudioBooks = true;
            }
        }
    }

    /**
     * Builds a titled horizontal list of square 70x110 cells with spacing 10 from local library
     * items. It shows only the channel title, has no id and has no server total.
     */
    ChannelInfo(String name, List<LibraryItem> content) {
        this.id = "";
        this.content = new ArrayList<>();
        this.content.addAll(content);
        this.name = name;
        this.language = "en";
        this.imageURL = "";
        this.browseImageURL = "";
        this.isSeeMore = false;

        this.format = HORIZONTAL_LIST;
        this.width = DEFAULT_WIDTH;
        this.itemsCount = 0;
        this.shapeString = SHAPE_SQUARE;
        this.height = DEFAULT_HEIGHT;
        this.spacing = DEFAULT_SPACING;
        this.showTitle = true;
        this.showItemsTitle = false;
        this.itemTitleColor = DEFAULT_TITLE_COLOR;
        this.showItemProducer = false;
        this.itemProducerColor = DEFAULT_TITLE_COLOR;
        this.itemTextAlignmentGravity = Gravity.START;
        this.itemProducerText = "";
    }

    /**
     * Parses a server channel object. includeContent decides whether media items are grouped into
     * a wrapper channel or appended directly. updateDiscoveryDb decides whether the raw entries
     * are also persisted, which needs both flags to be true.
     */
    ChannelInfo(JSONObject obj, boolean includeContent, boolean updateDiscoveryDb) {
        content = new ArrayList<>();
        this.id = obj.optString("id");
        this.name = obj.optString("name");
        this.language = obj.optString("language");
        this.imageURL = obj.optString("image");
        // The null fallback lets getBrowseImageURL tell a missing key apart and fall back to the
        // plain "image" URL.
        this.browseImageURL = obj.optString("browse_image", null);

        // When "display" is absent, none of the display fields are set: format and shapeString
        // stay null, the numbers stay 0 and the booleans stay false.
        JSONObject display = obj.optJSONObject("display");
        if (display != null) {
            format = display.optString("format");
            height = display.optInt("height");
            width = display.optInt("width");

            spacing = display.optInt("spacing");
            // A missing spacing reads as 0 through optInt, so both absent and explicit zero end up
            // as 10.
            if (spacing == 0) { // default to spacing 10
                spacing = DEFAULT_SPACING;
            }

            shapeString = display.optString("shape");
            showTitle = display.optBoolean("show_title");
            showItemsTitle = display.optBoolean("show_items_titles");
            // The "null" fallback acts as a sentinel for a missing key. A value such as "ff8800"
            // becomes "#ff8800". The title check ignores case, while the producer check below is
            // case-sensitive.
            itemTitleColor = display.optString("item_title_color", "null");
            if ("null".equalsIgnoreCase(itemTitleColor)) {
                //if color is not set, default to: ffffff
                itemTitleColor = DEFAULT_TITLE_COLOR;
            } else {
                //need to append '#'
                itemTitleColor = "#" + itemTitleColor;
            }
            // Producer line is hidden unless the key is present and true.
            showItemProducer = display.optBoolean("show_item_producer", false);
            itemProducerColor = display.optString("item_producer_color", "null");
            if ("null".equals(itemProducerColor)) {
                itemProducerColor = DEFAULT_TITLE_COLOR;
            } else {
                itemProducerColor = "#" + itemProducerColor;
            }
            // "right" maps to END and "left" maps to START. Any other value, including an empty or
            // missing one, centers the item text.
            String textAlignment = display.optString("text_alignment");

            if ("right".equals(textAlignment)) {
                itemTextAlignmentGravity = Gravity.END;
            } else {
                if ("left".equals(textAlignment)) {
                    itemTextAlignmentGravity = Gravity.START;
                } else {
                    itemTextAlignmentGravity = Gravity.CENTER;
                }
            }

            // Producer text is never read from JSON, so this path always shows an empty second
            // line when the producer line is enabled.
            itemProducerText = "";
        }

        this.isSeeMore = obj.optBoolean("is_see_more", false);
        // hasMoreItemsToLoad compares this total against the content list size.
        this.itemsCount = obj.optInt("content_total");

        JSONArray contentArray = obj.optJSONArray("content");
        if (contentArray != null) {
            // Counted before any entry is checked, so a null entry in the array still raises
            // getContentSize.
            this.receivedItemsCount += contentArray.length();

            // The stored discovery cache is wiped once, then rewritten from each entry below.
            // Nested channels are built with includeContent false, so they never clear the cache
            // again.
            if (includeContent && updateDiscoveryDb) {
                DBDiscovery.removeAll();
            }
            List<DiscoveryItem> discoveryItems = new ArrayList<>();

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject item = contentArray.optJSONObject(i);
                // Skips array slots that are not JSON objects, such as strings or JSON null.
                if (item == null) {
                    continue;
                }
                if (includeContent && updateDiscoveryDb) {
                    new DBDiscovery(item).update();
                }

                // With includeContent true, media items collect in discoveryItems. Otherwise they
                // go straight into content. Sub-channel entries always go straight into content.
                parseSingleChannelItem(includeContent, item, discoveryItems, updateDiscoveryDb);
            }

            // Inserting at index 0 puts the wrapper before any sub-channels already appended. For
            // example, entries [channel A, media M] give content [wrapper(M), A]. No wrapper is
            // added when there were no media entries.
            if(discoveryItems.size() > 0) {
                content.add(0, new ChannelInfo(id, format, width, height, spacing, showTitle, showItemsTitle,
                        discoveryItems, itemTitleColor, showItemProducer, itemProducerColor, itemTextAlignmentGravity,
                        itemProducerText));
            }
        }
    }

    /**
     * Parses a further content array into a new list instead of this channel's content. It still
     * adds to the channel's receivedItemsCount and sets its format and sub-channel flags.
     * Sub-channels are built without content grouping or cache writes.
     */
    public static List<Object> parseContent(ChannelInfo channelInfo, JSONObject obj) {
        List<Object> content = new ArrayList<>();
        JSONArray contentArray = obj.optJSONArray("content");
        if (contentArray != null) {
            channelInfo.receivedItemsCount += contentArray.length();
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject json = contentArray.optJSONObject(i);
                if (json == null) {
                    continue;
                }

                JSONObject jsonChannel = json.optJSONObject("channel");
                if (jsonChannel != null) {
                    ChannelInfo ci = new ChannelInfo(jsonChannel, false, false);
                    content.add(ci);
                    // Overwritten for every sub-channel, so only the last one decides. For
                    // example, a last sub-channel whose id equals this channel's id leaves the
                    // flag false.
                    channelInfo.hasSubChannels = !channelInfo.id.equals(ci.id);
                }

                JSONObject mediaObj = json.optJSONObject("media");
                if (mediaObj == null) {
                    continue;
                }
                DBMedia media = DBMedia.newFromMediaJson(mediaObj);
                List<DBMediaAuthors> authors = DiscoveryItemParseUtils.getMediaAuthors(mediaObj, media);
                List<DBGenre> genres = DiscoveryItemParseUtils.getGenres(mediaObj);
                List<DBCategory> categories = DiscoveryItemParseUtils.getCategories(mediaObj, media);
                // Stays an empty object if the copy below fails, so the item is still created with
                // no media JSON.
                JSONObject ebookObj = new JSONObject();
                DBBook ebook = DiscoveryItemParseUtils.getEbook(mediaObj, media, authors);
                if (ebook != null) {
                    try {
                        // The copy is made by re-parsing the text, so removing "audiobook" does
                        // not alter mediaObj, which the audiobook branch reads next.
                        ebookObj = new JSONObject(mediaObj.toString());
                        ebookObj.remove("audiobook");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Unlike the audiobook branch, the archived state comes from the ebook record
                    // itself.
                    DiscoveryItem item = new DiscoveryItem(media, authors, ebook, ebook.isArchived(), ebook.isFavorite(), false,
                            ebook.isSubscribable(), -1, genres, categories, ebook.isInLibrary(), ebook.getSku(), ebookObj, ebook.isPurchased(), ebook.isSample(),
                            ebook.isSampleAvailable(), ebook.getPrice(), ebook.canBuyNow());
                    content.add(item);
                    channelInfo.hasEbooks = true;
                }

                // A media entry carrying both formats yields two items, ebook first, each holding
                // the media JSON minus the other format's key.
                JSONObject audioBookObj = new JSONObject();
                DBAudioBook audio = DiscoveryItemParseUtils.getAudioBook(mediaObj, media, authors);
                if (audio != null) {
                    try {
                        audioBookObj = new JSONObject(mediaObj.toString());
                        audioBookObj.remove("ebook");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Archived state is looked up by media id through DBAudioBook rather than read
                    // from the audio object.
                    DiscoveryItem item = new DiscoveryItem(media, authors, audio, DBAudioBook.isArchived(media.getMediaId()),
                            audio.isFavorite(), true, audio.isSubscribable(), -1, genres, categories, audio.isInLibrary(),
                            audio.getSku(), audioBookObj, audio.isPurchased(), audio.isSample(), audio.isSampleAvailable(), audio.getPrice(), audio.canBuyNow());
                    content.add(item);
                    channelInfo.hasAudioBooks = true;
                }
            }
        }

        return content;
    }

    /**
     * Rebuilds the media items from stored cache rows without writing the cache again. It groups
     * them into a wrapper channel at the front, the same way the JSON constructor does when
     * includeContent is true. Stored entries that hold a sub-channel append it to content.
     * receivedItemsCount is not changed here.
     */
    void populateWithCachedContent(List<DBDiscovery> cachedContent) {
        List<DiscoveryItem> items = new ArrayList<>();
        for (DBDiscovery item : cachedContent) {
            parseSingleChannelItem(true, item.getChannelJSON(), items, false);
        }
        if(items.size() > 0) {
            content.add(0, new ChannelInfo(id, format, width, height, spacing, showTitle, showItemsTitle, items,
                    itemTitleColor, showItemProducer, itemProducerColor, itemTextAlignmentGravity, itemProducerText));
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private String getImageURL() {
        return imageURL;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /**
     * Any format other than "carousel" in any letter case counts as a list, including an empty
     * string.
     */
    public boolean isList() {
        return !format.equalsIgnoreCase(CAROUSEL);
    }

    /**
     * Counts entries in content, where a wrapper channel counts as one. For example, content_total
     * 20 with content [wrapper] gives 1 < 20, which is true. A missing total of 0 always returns
     * false.
     */
    boolean hasMoreItemsToLoad() {
        return content.size() < itemsCount;
    }

    /**
     * Shared by the JSON constructor and populateWithCachedContent. Sub-channel entries are always
     * appended to content, while media items go to itemsArray when addToList is true and to
     * content otherwise. The format flags are set in both cases.
     */
    private void parseSingleChannelItem(boolean addToList, JSONObject json, List<DiscoveryItem> itemsArray, boolean updateDiscoveryDb){
        JSONObject jsonChannel = json.optJSONObject("channel");
        if (jsonChannel != null) {
            // The nested channel is built with includeContent false, so its own media items become
            // its direct content rather than a wrapper.
            ChannelInfo ci = new ChannelInfo(jsonChannel, false, updateDiscoveryDb);
            content.add(ci);
            hasSubChannels = !this.id.equals(ci.id);
        }

        JSONObject mediaObj = json.optJSONObject("media");
        if (mediaObj == null) {
            return;
        }

        DBMedia media = DBMedia.newFromMediaJson(mediaObj);
        List<DBMediaAuthors> authors = DiscoveryItemParseUtils.getMediaAuthors(mediaObj, media);
        List<DBGenre> genres = DiscoveryItemParseUtils.getGenres(mediaObj);
        List<DBCategory> categories = DiscoveryItemParseUtils.getCategories(mediaObj, media);
        JSONObject ebookObj = new JSONObject();
        DBBook ebook = DiscoveryItemParseUtils.getEbook(mediaObj, media, authors);
        if (ebook != null) {
            try {
                // The re-parsed copy keeps mediaObj unchanged for the audiobook lookup that
                // follows.
                ebookObj = new JSONObject(mediaObj.toString());
                ebookObj.remove("audiobook");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (addToList) {
                itemsArray.add(new DiscoveryItem(media, authors, ebook, ebook.isArchived(), ebook.isFavorite(), false,
                        ebook.isSubscribable(), -1, genres, categories, ebook.isInLibrary(), ebook.getSku(), ebookObj,
                        ebook.isPurchased(), ebook.isSample(), ebook.isSampleAvailable(), ebook.getPrice(), ebook.canBuyNow()));
            } else {
                DiscoveryItem item = new DiscoveryItem(media, authors, ebook, ebook.isArchived(), ebook.isFavorite(), false,
                        ebook.isSubscribable(), -1, genres, categories, ebook.isInLibrary(), ebook.getSku(), ebookObj,
                        ebook.isPurchased(), ebook.isSample(), ebook.isSampleAvailable(), ebook.getPrice(), ebook.canBuyNow());
                content.add(item);
            }
            hasEbooks = true;
        }

        // Runs independently of the ebook branch, so a media entry may add zero, one or two items.
        JSONObject audioBookObj = new JSONObject();
        DBAudioBook audio = DiscoveryItemParseUtils.getAudioBook(mediaObj, media, authors);
        if (audio != null) {
            try {
                audioBookObj = new JSONObject(mediaObj.toString());
                audioBookObj.remove("ebook");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (addToList) {
                itemsArray.add(new DiscoveryItem(media, authors, audio, DBAudioBook.isArchived(media.getMediaId()), audio.isFavorite(), true,
                        audio.isSubscribable(), -1, genres, categories, audio.isInLibrary(), audio.getSku(), audioBookObj,
                        audio.isPurchased(), audio.isSample(), audio.isSampleAvailable(), audio.getPrice(), audio.canBuyNow()));
            } else {
                DiscoveryItem item = new DiscoveryItem(media, authors, audio, DBAudioBook.isArchived(media.getMediaId()), audio.isFavorite(), true,
                        audio.isSubscribable(), -1, genres, categories, audio.isInLibrary(), audio.getSku(), audioBookObj,
                        audio.isPurchased(), audio.isSample(), audio.isSampleAvailable(), audio.getPrice(), audio.canBuyNow());
                content.add(item);
            }
            hasAudioBooks = true;
        }
    }

    /**
     * Returns the raw count of entries received, which is not the size of content.
     */
    int getContentSize() {
        return receivedItemsCount;
    }

    @Override
    public int getSpacing() {
        return spacing;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isShowItemsTitle() {
        return showItemsTitle;
    }

    public boolean hasEbooks() {
        return hasEbooks;
    }

    public boolean hasAudioBooks() {
        return hasAudioBooks;
    }

    public boolean hasSubChannels() {
        return hasSubChannels;
    }

    public String getItemTitleColor() {
        return itemTitleColor;
    }

    public boolean isShowItemProducer() {
        return showItemProducer;
    }

    public String getItemProducerColor() {
        return itemProducerColor;
    }

    public int getItemTextAlignmentGravity() {
        return itemTextAlignmentGravity;
    }

    public String getItemProducerText() {
        return itemProducerText;
    }

    /**
     * Falls back to the plain image URL when the browse image is null, empty or the text "null" in
     * any case. An "image" key that was absent reads as an empty string.
     */
    public String getBrowseImageURL() {
        if(this.browseImageURL == null ||
                this.browseImageURL.length() <= 0 ||
                "null".equalsIgnoreCase(browseImageURL)) {
            return getImageURL();
        }
        return this.browseImageURL;
    }

    public boolean isSeeMore() {
        return isSeeMore;
    }

    @Override
    public boolean hasOutlineProvider() {
        return false;
    }

    @Override
    public String getChannelId() {
        return this.id;
    }

    @Override
    public ChannelType getChannelType() {
        // The comparison is exact, so "Carousel" yields HORIZONTAL_LIST even though isList treats
        // it as not a list.
        return CAROUSEL.equals(format) ? ChannelType.CAROUSEL : ChannelType.HORIZONTAL_LIST;
    }

    @Override
    public int getFirstLineTextColor() {
        // Parses the '#'-prefixed color kept by the constructors, for example "#ffffff" as opaque
        // white.
        return Color.parseColor(this.itemTitleColor);
    }

    @Override
    public boolean isShowChannelTitle() {
        return this.showTitle;
    }

    @Override
    public boolean isShowFirstLineText() {
        return this.showItemsTitle;
    }

    @Override
    public boolean isShowSecondLineText() {
        return this.showItemProducer;
    }

    @Override
    public ArrayList<IBrowseItem> getItemsToDisplay() {
        // Callers receive the live list, so changes to it show up in this channel.
        return this.content;
    }

    @Override
    public String getSecondLineText() {
        return this.itemProducerText;
    }

    @Override
    public int getSecondLineTextColor() {
        return Color.parseColor(this.itemProducerColor);
    }

    @Override
    public int getTextAlignmentGravity() {
        return this.itemTextAlignmentGravity;
    }

    @Override
    public int getMarginTopId() {
        return R.dimen.discover_channel_margin_top;
    }

    @Override
    public int getMarginTopWithTitleId() {
        return R.dimen.discover_channel_with_title_margin_top;
    }

    @Override
    public String getDiscoverCoverUrl() {
        return getBrowseImageURL();
    }

    @Override
    public IBrowseChannelItemClickListener getItemClickListener() {
        // A new listener is created on each call. It ignores which item or index was clicked.
        return new IBrowseChannelItemClickListener() {
            @Override
            public void onItemClickListener(View view, IBrowseItem item, int clickedItemIndexOnChannelRel, String channelId, int clickedChannelIndexRel) {
                // Every item click posts this channel's id on the default EventBus for a
                // subscriber to open the sub-channel view.
                EventBus.getDefault().post(new EvtShowDiscoverySubChannelInfo(ChannelInfo.this.id));
            }

            @Override
            public void onItemBelowImageButtonClickListener(View view, IBrowseItem item) {
            }

            // Returns false for every long click and takes no action.
            @Override
            public boolean onItemLongClickListener(View view, IBrowseItem item) {
                return false;
            }
        };
    }

    @Override
    public String getTitle() {
        return this.name;
    }

    @Override
    public BrowseItemType getType() {
        return BrowseItemType.CHANNEL;
    }

    @Override
    public ImageShape getShape() {
        // Unknown or null shape strings fall through to SQUARE, which covers the wrapper channels
        // whose shape is never set.
        if (SHAPE_CIRCLE.equals(shapeString)) {
            return ImageShape.CIRCLE;
        }
        if (SHAPE_ROUNDED_RECT.equals(shapeString)) {
            return ImageShape.ROUNDED_CORNERS;
        }
        return ImageShape.SQUARE;
    }

    /**
     * Starts from the defaults of the name-and-list constructor, then copies every field over
     * them, so nothing is left at a default.
     */
    public static ChannelInfo clone(ChannelInfo original) {
        ChannelInfo cpy = new ChannelInfo("", new ArrayList<LibraryItem>());
        cpy.id = original.id;
        cpy.name = original.name;
        cpy.language = original.language;
        cpy.imageURL = original.imageURL;
        cpy.format = original.format;
        cpy.height = original.height;
        cpy.width = original.width;
        // A shallow copy: the list is new, but it holds the same item and sub-channel objects, so
        // changing an item is seen through both channels.
        cpy.content.addAll(original.content);
        cpy.itemsCount = original.itemsCount;
        cpy.receivedItemsCount = original.receivedItemsCount;
        cpy.spacing = original.spacing;
        cpy.shapeString = original.shapeString;
        cpy.showTitle = original.showTitle;
        cpy.showItemsTitle = original.showItemsTitle;
        cpy.hasEbooks = original.hasEbooks;
        cpy.hasAudioBooks = original.hasAudioBooks;
        cpy.hasSubChannels = original.hasSubChannels;
        cpy.itemTitleColor = original.itemTitleColor;
        cpy.showItemProducer = original.showItemProducer;
        cpy.itemProducerColor = original.itemProducerColor;
        cpy.itemTextAlignmentGravity = original.itemTextAlignmentGravity;
        cpy.itemProducerText = original.itemProducerText;
        cpy.browseImageURL = original.browseImageURL;
        cpy.isSeeMore = original.isSeeMore;

        return cpy;
    }

    @Override
    public boolean isPlusItem() {
        return false;
    }

    @Override
    public boolean isArchivedItem() {
        return false;
    }

    @Override
    public boolean isFavorite() {
        return false;
    }

    @Override
    public boolean hasButtonBelowImage() {
        return false;
    }

    @Override
    public int getButtonBelowImageId() {
        return 0;
    }

    @Override
    public boolean showWatchProgress() {
        return false;
    }

    @Override
    public int getWatchProgressId() {
        return 0;
    }

    @Override
    public int getWatchProgress() {
        return 0;
    }

    @Override
    public float getPlusScaleFactor() {
        return 2.0f;
    }

    @Override
    public float getFavoriteScaleFactor() {
        return 2.5f;
    }

    @Override
    public boolean getForceImageHeight() {
        return false;
    }

    @Override
    public ExpandState getExpandedState() {
        // Channels do not support expanding, so the setter below keeps no state.
        return ExpandState.NOT_SUPPORTED;
    }

    @Override
    public void setExpandedState(ExpandState expandedState) {

    }

    @Override
    public ImageView.ScaleType getScaleType() {
        return null;
    }

    @Override
    public int getMaxWatchDuration() {
        return 0;
    }

    @Override
    public boolean hasAudioBookMarker() {
        return false;
    }

    @Override
    public boolean isSampleItem() {
        return false;
    }

    /**
     * The view ids and layout below tie the channel to the discovery grid item layout resources.
     */
    @Override
    public int getFirstLineId() {
        return R.id.book_title;
    }

    @Override
    public int getFirstLineTextLineCount() {
        return 1;
    }

    @Override
    public int getCoverId() {
        return R.id.book_cover;
    }

    @Override
    public int getNoCoverTitleId() {
        return R.id.no_cover_book_title;
    }

    @Override
    public int getCoverHolderViewId() {
        return R.id.discover_item_cover_holder;
    }

    @Override
    public int getSecondLineId() {
        return R.id.item_producer;
    }

    @Override
    public int getSecondLineTextLineCount() {
        return 1;
    }

    @Override
    public int getMarginBottomId() {
        return R.dimen.discover_item_margin_bottom;
    }

    @Override
    public int getDownloadMarkerId() {
        return R.id.book_download_tag;
    }

    @Override
    public int getAudioBookMarkerId() {
        return R.id.book_audio_tag;
    }

    @Override
    public int getPlusMarkerId() {
        return R.id.book_plus_tag;
    }

    @Override
    public int getFavoriteId() {
        return R.id.book_favorite_tag;
    }

    @Override
    public int getSampleMarkerId() {
        return R.id.book_sample_tag;
    }

    @Override
    public int getGridItemLayoutId() {
        return R.layout.v5_library_grid_item_discovery;
    }
}
