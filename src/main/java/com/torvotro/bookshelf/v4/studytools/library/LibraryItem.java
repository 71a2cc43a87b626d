/*
 * Holds one ebook or audiobook for the library and browse screens: its media record, authors,
 * holder object, ownership and store data. It also holds mutable view state such as edit mode,
 * selection, a dirty flag and download progress. The constructor fixes the item type from a flag,
 * and getSubscriptionPlanIds and isPlusItem cast the holder according to that type. As a browse
 * item, it returns a click listener that works from the clicked item, not from this instance. That
 * listener opens an info screen, the ebook reader or the audiobook check, each through an EventBus
 * event followed by an analytics call.
 */
package com.torvotro.bookshelf.v4.studytools.library;

import android.view.View;
import android.widget.ImageView;

import com.torvotro.bookshelf.datamodel.DBAbstractMediaHolder;
import com.torvotro.bookshelf.datamodel.DBAudioBook;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMedia;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.events.audioevents.EvtCheckIfAudioBookCanBeOpened;
import com.torvotro.bookshelf.events.v4.EvtOpenBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtOpenDiscoveryBookInfoScreen;
import com.torvotro.bookshelf.events.v4.EvtStartReadingEBook;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.torvotro.bookshelf.v4.studytools.discover.DiscoveryItem;
import com.torvotro.browse.data.BrowseItemType;
import com.torvotro.browse.data.IBrowseChannelItemClickListener;
import com.torvotro.browse.data.IBrowseItem;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Class to hold a media (ebook or audiobook) and all information related to it.
 * Has the media and an associated mediaHolder
 * Can also be an archived book.
 */
public class LibraryItem implements IBrowseItem {

	/**
	 * Backs the title, cover URL and media ids used by the browse members and the click listener.
	 */
	private DBMedia media;
	private List<DBMediaAuthors> authors;
	/**
	 * Read only by getSubscriptionPlanIds, which casts it according to itemType.
	 */
	private DBAbstractMediaHolder mediaHolder;
	private boolean isArchived;
	private boolean isFavorite;	
	private boolean isSubscription;
	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private boolean dirty;
	private int downloadProgress;
	private boolean isInLibrary;
    private String sku;
    private boolean isPurchased;
    private boolean isSample;
    private boolean isSampleAvailable;
    private float price;
    private boolean canBuyNow;

	public enum ItemType  {
		E_BOOK,
		AUDIOBOOK
	}
	
	/**
	 * Derived once from the isAudiobook constructor flag and never changed afterwards, since there
	 * is no setter.
	 */
	private ItemType itemType;
	
	private boolean isInEditMode;
	private boolean isSelected;
	
	public LibraryItem(DBMedia media,
					   List<DBMediaAuthors> authors,
					   DBAbstractMediaHolder mediaHolder,
					   boolean isArchived,
					   boolean isFavorite,
					   boolean isAudiobook,
					   boolean isSubscription,
					   int downloadProgress,
					   boolean isInLibrary,
                       String sku,
					   boolean isPurchased,
                       boolean isSample,
                       boolean isSampleAvailable,
                       float price,
                       boolean canBuyNow) {
		this.media = media;
		this.authors = authors;
		this.mediaHolder = mediaHolder;
		this.isArchived = isArchived;
		this.isFavorite = isFavorite;
		this.isSubscription = isSubscription;
		this.downloadProgress = downloadProgress;
		this.isInLibrary = isInLibrary;
        this.sku = sku;
        this.isPurchased = isPurchased;
        this.isSample = isSample;
        this.isSampleAvailable = isSampleAvailable;
        this.price = price;
        this.canBuyNow = canBuyNow;

		// The audiobook flag survives only as itemType; hasAudioBookMarker and
		// getSubscriptionPlanIds both branch on it.
		itemType = isAudiobook ? ItemType.AUDIOBOOK : ItemType.E_BOOK;
		isInEditMode = false;
		isSelected = false;

		// A null media with a non-null holder is only reported: the exception is thrown and caught
		// at once to print a stack trace, and construction still completes.
		if (media == null && mediaHolder != null)
			try {
				throw new Exception("MEDIA IS NULL...");
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Formatting is delegated to DBMediaAuthors, using the stored list.
	 */
	public String getCommaSeparatedAuthors() {
		return DBMediaAuthors.getCommaSeparatedAuthors(authors);
	}

	public DBMedia getMedia() {
		return media;
	}

	public List<DBMediaAuthors> getAuthors() {
		return authors;
	}

	public DBAbstractMediaHolder getMediaHolder() {
		return mediaHolder;
	}

	public boolean isArchived() {
		return isArchived;
	}

	@Override
	public boolean isFavorite() {
		return isFavorite;
	}

	public boolean isSubscription() {
		return isSubscription;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public void setArchived(boolean isArchived) {
		this.isArchived = isArchived;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isInLibrary() {
		return isInLibrary;
	}

	public void setInLibrary(boolean inLibrary) {
		isInLibrary = inLibrary;
	}

    public String getSku() {
        return sku;
    }

    public boolean isPurchased() {
        return isPurchased;
    }

    /**
     * Picks the holder class from itemType: audiobooks need a DBAudioBook holder, and every other
     * item needs a DBBook holder. A holder of another class fails the cast, and a null holder
     * fails the call.
     */
    public List<String> getSubscriptionPlanIds() {
        if (itemType == ItemType.AUDIOBOOK) {
            return ((DBAudioBook) mediaHolder).getSubscriptionIds();
        } else {
            return ((DBBook) mediaHolder).getSubscriptionIds();
        }
    }

    public boolean isSample() {
        return isSample;
    }

    public void setSample(boolean sample) {
        isSample = sample;
    }

    public boolean isSampleAvailable() {
        return isSampleAvailable;
    }

    public float getPrice() {
        return price;
    }

    public boolean canBuyNow() {
        return canBuyNow;
    }

    public void setPurchased(boolean purchased) {
        this.isPurchased = purchased;
    }

	public ItemType getItemType() {
		return itemType;
	}

	public boolean isInEditMode() {
		return isInEditMode;
	}

	public void setInEditMode(boolean inEditMode) {
		isInEditMode = inEditMode;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	@Override
	public String getDiscoverCoverUrl() {
		return media.getBrowseImage();
	}

	@Override
	public IBrowseChannelItemClickListener getItemClickListener() {
		// Returns a new anonymous listener on each call. It uses only the item passed to it, so it
		// serves any browse item, not just this one.
		return new IBrowseChannelItemClickListener() {
			@Override
			public void onItemClickListener(View view, IBrowseItem item, int wholePosition,
											String source, int position) {
				// A DiscoveryItem not yet in the library opens the discovery info screen and
				// returns early. One already in the library falls through to the LibraryItem
				// branch below, which acts only if the item is also a LibraryItem.
				if (item instanceof DiscoveryItem) {
					final DiscoveryItem discoveryItem = (DiscoveryItem) item;
                    if (!discoveryItem.isInLibrary()) {
                        EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreen(discoveryItem));

                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("DiscoveryView", discoveryItem.getMedia(), discoveryItem.getItemType() == ItemType.E_BOOK);
                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_DISCOVERYITEMTAPPED(source, position, wholePosition, discoveryItem.getMedia().getTitle(), discoveryItem.getItemType() == ItemType.E_BOOK);
                        return;
                    }
				}
                if (item instanceof LibraryItem) {
                    final LibraryItem libraryItem = (LibraryItem) item;
                    // Archived items open the info screen instead of their content. Other items
                    // open directly, audiobooks through a check event and ebooks through the
                    // reader event.
                    if (libraryItem.isArchived()) {
                        EventBus.getDefault().post(new EvtOpenBookInfoScreen(libraryItem.getItemType() == ItemType.E_BOOK, libraryItem.getMedia().getMediaId()));

                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("DiscoveryView", libraryItem.getMedia(), libraryItem.getItemType() == ItemType.E_BOOK);
                    } else {
                        // itemLabel only feeds the analytics call, naming the item as Audio_Book
                        // or eBook.
                        String itemLabel = "";
                        if (libraryItem.getItemType() == ItemType.AUDIOBOOK) {
                            itemLabel = "Audio_Book";
                            EventBus.getDefault().post(new EvtCheckIfAudioBookCanBeOpened(libraryItem.getMedia().getMediaId(), null, true));
                        } else {
                            itemLabel = "eBook";
                            EventBus.getDefault().post(new EvtStartReadingEBook(libraryItem.getMedia().getMediaId()));
                        }

                        AnalyticsAgentDbWrapper.logANALYTICS_EVENT_OPENITEM("DiscoveryView", itemLabel, libraryItem.getMedia().getTitle(), libraryItem.getMedia().getBookId());
                    }
                }
			}

			@Override
			public boolean onItemLongClickListener(View view, IBrowseItem item) {
				// A long press opens the matching info screen for either item kind. It returns
				// true whatever the item is, even for other item kinds.
				if (item instanceof DiscoveryItem) {
					final DiscoveryItem discoveryItem = (DiscoveryItem) item;
					EventBus.getDefault().post(new EvtOpenDiscoveryBookInfoScreen(discoveryItem));

					AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("DiscoveryView", discoveryItem.getMedia(), discoveryItem.getItemType() == ItemType.E_BOOK);
				} else if (item instanceof LibraryItem) {
                    final LibraryItem libraryItem = (LibraryItem) item;
                    EventBus.getDefault().post(new EvtOpenBookInfoScreen(libraryItem.getItemType() == ItemType.E_BOOK, libraryItem.getMedia().getMediaId()));

                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_SHOWMEDIAINFO("DiscoveryView", libraryItem.getMedia(), libraryItem.getItemType() == ItemType.E_BOOK);
                }
				return true;
			}

			@Override
			public void onItemBelowImageButtonClickListener(View view, IBrowseItem item) {
			}
		};
	}

	@Override
	public String getTitle() {
		return media.getTitle();
	}

	/**
	 * The watch-related members return constants and ignore the item's state.
	 */
	@Override
	public int getMaxWatchDuration() {
		return 0;
	}

	@Override
	public int getWatchProgress() {
		return 0;
	}

	@Override
	public boolean showWatchProgress() {
		return false;
	}

	@Override
	public ImageView.ScaleType getScaleType() {
		return null;
	}

	@Override
	public boolean hasAudioBookMarker() {
		return (itemType == ItemType.AUDIOBOOK);
	}

	@Override
	public boolean hasButtonBelowImage() {
		return false;
	}

	@Override
	public BrowseItemType getType() {
		return BrowseItemType.ITEM;
	}

	@Override
	public boolean isArchivedItem() {
		// True only when both flags hold; for example, an item that is archived but not in the
		// library gives false.
		return (isArchived && isInLibrary);
	}

	@Override
	public boolean isPlusItem() {
		// Delegates to Utils.shouldShowPlus with the plan ids, so it needs the same holder as
		// getSubscriptionPlanIds.
		return Utils.shouldShowPlus(isPurchased, isSubscription, getSubscriptionPlanIds());
	}

    @Override
    public boolean isSampleItem() {
        return isSample;
    }

	@Override
	public boolean hasOutlineProvider() {
		return true;
	}
}
