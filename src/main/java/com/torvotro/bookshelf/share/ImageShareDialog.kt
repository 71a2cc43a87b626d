/*
 * Builds a full-screen dialog that lays a quote, its author and source over a background, lets the
 * user style it, and shares a bitmap of that layout. Construction inflates the layout, binds every
 * view, wires the listeners and six preset color buttons, and pushes "Default" onto the history
 * stack. The meme button loads a grid of meme packs. Picking a pack downloads its themes and
 * switches to theme mode, with font and font-color lists. Back navigation and theme switches share
 * selectedThemeColor, selectedDefaultThemeColor and memeShareHistoryStack, and the dialog
 * registers itself with PurchaseHandler while open.
 */
package com.torvotro.bookshelf.share

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CompoundButton
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvotro.bookshelf.datamodel.DBMemePack
import com.torvotro.bookshelf.documents.ebooks.CircleButton
import com.torvotro.bookshelf.server.Server
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.share.meme.BookshelfTheme
import com.torvotro.bookshelf.share.meme.DownloadThemesAndFontsForMemePack
import com.torvotro.bookshelf.share.meme.Font
import com.torvotro.bookshelf.share.meme.IMemePackClickListener
import com.torvotro.bookshelf.share.meme.IThemeClickListener
import com.torvotro.bookshelf.share.meme.MemeShareHistoryStack
import com.torvotro.bookshelf.share.meme.MemesGridAdapter
import com.torvotro.bookshelf.share.meme.ThemesRecycleViewAdapter
import com.torvotro.bookshelf.share.meme.TypefaceWithName
import com.torvotro.bookshelf.utils.FontManager
import com.torvotro.bookshelf.v4.inAppPurchase.PurchaseHandler
import com.belvinix.bookshelf.BookshelfApp
import com.belvinix.bookshelf.R
import com.squareup.picasso.Picasso

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The quote, author and source are written into their text views once, in createView. bookCover is
 * optional; when present it is shown behind the quote and the cover toggle starts checked.
 */
class ImageShareDialog(
    private val activity: FragmentActivity,
    themeResId: Int,
    private val author: String,
    private val source: String,
    private val quote: String,
    private val bookCover: Drawable?
) : Dialog(activity, themeResId), IThemeClickListener,
    IMemePackClickListener {
    private lateinit var border: View
    private lateinit var popupView: View
    private lateinit var resvFonts: RecyclerView
    private lateinit var rvThemes: RecyclerView
    private lateinit var rlViewToShare: RelativeLayout
    private lateinit var shareButton: ImageView
    private lateinit var tvShareContent: TextView
    private lateinit var tvSource: TextView
    private lateinit var tvAuthor: TextView
    private lateinit var cancelButton: TextView
    private lateinit var backButton: ImageView
    private lateinit var coverBackground: ImageView
    private lateinit var themeBackground: ImageView
    private lateinit var colorBackground: View
    private lateinit var coverOptionLayout: LinearLayout
    private lateinit var colorPalette: LinearLayout
    private lateinit var resvFontColors: RecyclerView
    /**
     * Filled by configure in id order circleButton0..circleButton5, so an index here is the same
     * number as in selectedDefaultThemeColor.
     */
    private var buttons: ArrayList<CircleButton> = ArrayList()
    /**
     * Starts at 3, the button configure pre-selects, and lets showDefaultTheme restore the last
     * preset chosen in default mode.
     */
    private var selectedDefaultThemeColor = 3
    /**
     * 0 stands for "no theme color chosen yet": applyMemeTheme then takes the theme's first font
     * color, and the meme button resets it to 0 before loading packs.
     */
    private var selectedThemeColor = 0
    private lateinit var ivMemePacks: ImageView
    private lateinit var memeSharingLayout: View
    private lateinit var memeGridView: GridView
    private lateinit var rgFonts: RadioGroup
    private lateinit var tbShowCover: ToggleButton
    /**
     * Holds screen titles, either "Default" or a pack title, plus the index
     * navigateThrowShareScreens reads next; most methods dereference it with !!.
     */
    private var memeShareHistoryStack: MemeShareHistoryStack? =
        MemeShareHistoryStack()
    /**
     * Stays null until populateMemePacksCollection runs inside downloadMemePacks.
     */
    private var memePacks: MutableList<DBMemePack>? = null

    companion object {
        /**
         * Posts to the activity's main looper, so callers on any thread can use it; the activity
         * must be non-null.
         */
        fun showCantDownloadMemePacksDialog(activity: Activity?) {
            Handler(activity!!.mainLooper).post(Runnable() {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.meme_pack_download_popup_title)
                builder.setMessage(R.string.meme_pack_download_popup_text)
                builder.setPositiveButton("OK") { dialog, _ ->
                    AppSettings.getInstance().isShowingPopup = false
                    dialog.dismiss()
                }
                // The AppSettings flag lets only one of these alerts show at a time; it is cleared
                // only by the OK button.
                if (!AppSettings.getInstance().isShowingPopup) {
                    AppSettings.getInstance().isShowingPopup = true
                    builder.show()
                }
            });
        }

    }

    //region Event Listener Definition

    private val onColorButtonClick = View.OnClickListener { it ->
        for (x in 0 until buttons.size) buttons[x].isSelected = false
        // indexOf gives the clicked button's position, 0..5, which showDefaultTheme later uses to
        // re-select it.
        selectedDefaultThemeColor = buttons.indexOf(it)
        it.isSelected = true
        // CircleButton colors here are plain 24-bit RGB, so adding 0xff000000 only fills the alpha
        // byte: 0x57A5F2 becomes 0xFF57A5F2, opaque blue.
        colorBackground.setBackgroundColor((it as CircleButton).color + 0xff000000.toInt())
    }

    /**
     * The cancel button's close path: clears the history, unregisters from PurchaseHandler (paired
     * with init), then dismisses.
     */
    private val onDismissClick = View.OnClickListener {
        memeShareHistoryStack?.historyStack?.clear()
        memeShareHistoryStack = null
        PurchaseHandler.instance.setImageShareDialog(null)
        this.dismiss()
    }

    /**
     * Sharing goes ahead only while the network is available; otherwise the same alert used for
     * failed pack downloads is shown.
     */
    private val onShareClick = View.OnClickListener {
        if (BookshelfApp.isNetworkAvailable()) {
            rlViewToShare.isDrawingCacheEnabled = true
            val viewBitmap = rlViewToShare.drawingCache

            // Crops the view's drawing cache to the view's current width and height, so the shared
            // image matches exactly what is on screen.
            val bitmap = Bitmap.createBitmap(
                viewBitmap, 0, 0,
                rlViewToShare.width, rlViewToShare.height
            )

            // Releases the cache and turns caching off again, so it is only enabled during a
            // capture.
            rlViewToShare.destroyDrawingCache()
            rlViewToShare.isDrawingCacheEnabled = false
            // Only the bitmap carries content here; every string argument is empty and the
            // remaining one is null.
            val item = ShareItem(
                activity,
                "", "", "",
                "", "", null, bitmap
            )
            ShareController.imageSharing(item)
        } else {
            showCantDownloadMemePacksDialog(activity)
        }
    }

    /**
     * Hides the cover through alpha, not visibility, so it keeps its place in the layout;
     * showDefaultTheme re-derives the alpha from the toggle.
     */
    private val tbnImageCoverCheckedListener =
        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                //Set select image
                coverBackground.alpha = 1f
            } else {
                //Set unselect image
                coverBackground.alpha = 0f
            }
        }

    /**
     * Changes only the quote's typeface, not the author or source. Ids not listed below leave it
     * unchanged.
     */
    private val rgTypefaceChangedListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            when (checkedId) {

                // A null typeface with ITALIC gives the default family in italic; the other three
                // branches set a family in normal style.
                R.id.rbItalic -> {
                    tvShareContent.setTypeface(null, Typeface.ITALIC)
                }

                R.id.rbMonoSpace -> {
                    tvShareContent.typeface = Typeface.MONOSPACE
                }

                R.id.rbSansSerif -> {
                    tvShareContent.typeface = Typeface.SANS_SERIF
                }

                R.id.rbSerif -> {
                    tvShareContent.typeface = Typeface.SERIF
                }
            }
        }

    private val onBackClickListener = View.OnClickListener {
        backButtonClick()
    }

    //endregion

    //region Populate Dynamic Content

    private fun populateMemePacksCollection() {
        // A synthetic "Default" pack with state 0 is inserted at index 0, so it is always the
        // first grid cell after the stored packs are read.
        memePacks = DBMemePack.getAllMemePack()
        val defaultMemePack = DBMemePack()
        defaultMemePack.title = "Default"
        defaultMemePack.setPackState(0)
        // If the stored list came back null, memePacks stays null and no Default entry is added.
        memePacks?.add(0, defaultMemePack)
    }

    /**
     * Turns a theme's Font entries into loaded typefaces, skipping any font whose file is not yet
     * on disk, so the result can be shorter than themeFonts.
     */
    private fun populateFontCollection(themeFonts: List<Font>): List<TypefaceWithName> {
        val fontList: MutableList<TypefaceWithName> = ArrayList()
        themeFonts.forEach { font ->
            val fontName =
                font.fontUrl.split("/".toRegex()).toTypedArray()[(font.fontUrl!!
                    .split("/".toRegex()).toTypedArray().size - 1)]
            // The file name is the last "/"-separated segment of fontUrl; for
            // "a/fonts/Lobster.ttf" it is "Lobster.ttf".
            val fontFile = File(
                BookshelfApp.getMemeFontPath(),
                fontName
            )
            if (fontFile.exists()) {
                val tf: Typeface = FontManager.getTypefaceByPath(
                    activity,
                    BookshelfApp.getMemeFontPath() + fontName
                )
                fontList.add(
                    TypefaceWithName(
                        tf,
                        font.fontName
                    )
                )
            }
        }
        return fontList
    }

    /**
     * Runs from init and assigns every lateinit view, so it must finish before any listener or
     * public method touches them.
     */
    private fun createView() {
        // A window feature has to be requested before setContentView, or Android rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val li =
            activity.layoutInflater
        popupView = li.inflate(R.layout.image_share_dialog, null, false)
        setContentView(popupView)

        //Save View References
        memeSharingLayout = popupView.findViewById(R.id.memeSharingLayout)
        memeGridView = popupView.findViewById(R.id.memesGridView)
        rvThemes = popupView.findViewById(R.id.rvThemes)
        // The themes, fonts and font-color lists each get their own horizontal layout manager,
        // because a RecyclerView cannot share one.
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        rvThemes.layoutManager = linearLayoutManager
        rlViewToShare = popupView.findViewById(R.id.rlViewToShare)
        tvShareContent = popupView.findViewById(R.id.tvShareContent)
        tvShareContent.text = quote
        border = popupView.findViewById(R.id.viewImageHolder)
        colorBackground = popupView.findViewById(R.id.viewQuoteBackground)
        colorPalette = popupView.findViewById(R.id.llColorPallete)
        coverBackground =
            popupView.findViewById(R.id.imvCoverQuoteBackground)
        themeBackground = popupView.findViewById(R.id.imvThemeBackground)
        coverOptionLayout =
            popupView.findViewById(R.id.llCoverOptionLayout)
        tvAuthor = popupView.findViewById(R.id.tvBookAuthor)
        tvAuthor.text = author
        tvSource = popupView.findViewById(R.id.tvBookName)
        tvSource.text = source
        rgFonts = popupView.findViewById(R.id.rgFonts)
        resvFonts = popupView.findViewById(R.id.rvFonts)
        val linearFontLayoutManager = LinearLayoutManager(activity)
        linearFontLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        resvFonts.layoutManager = linearFontLayoutManager
        resvFontColors = popupView.findViewById(R.id.rvFontColors)
        val linearColorLayoutManager = LinearLayoutManager(activity)
        linearColorLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        resvFontColors.layoutManager = linearColorLayoutManager

        ivMemePacks = popupView.findViewById(R.id.memeButton)
        ivMemePacks.setOnClickListener {
            selectedThemeColor = 0
            activity.lifecycleScope.launch  {
                downloadMemePacks()
            }
        }
        cancelButton = popupView.findViewById(R.id.tvCancel)
        backButton = popupView.findViewById(R.id.imvBack)
        shareButton = popupView.findViewById(R.id.ivTextShare)
        tbShowCover = popupView.findViewById(R.id.tbnCoverBackground)
        if (bookCover != null) {
            // No checked-change listener is attached yet, so setting this does not fire it; the
            // alpha is set by hand just below instead.
            tbShowCover.isChecked = true
            coverBackground.setImageDrawable(bookCover)
            coverBackground.alpha = if (tbShowCover.isChecked) 1f else 0f
        }

        //Wire up event listeners
        attachListenersToViews()
        // Must run after the views are bound: it paints colorBackground with the preset blue and
        // fills buttons.
        configure()

        // Initialize Meme Share screens Manager
        if (memeShareHistoryStack?.historyStack != null) {
            // Seeds the history with "Default", so a single entry leaves currentPosition at 0.
            memeShareHistoryStack?.historyStack!!.add("Default")
        }
        if (memeShareHistoryStack!= null) {
            memeShareHistoryStack!!.currentPosition = memeShareHistoryStack!!.historyStack!!.size - 1
        }
    }

    /**
     * Called after all views are bound. The listeners it attaches are properties declared above
     * the init block, so they are already initialized when it runs.
     */
    private fun attachListenersToViews() {
        cancelButton.setOnClickListener(onDismissClick)
        backButton.setOnClickListener(onBackClickListener)
        shareButton.setOnClickListener(onShareClick)
        tbShowCover.setOnCheckedChangeListener(tbnImageCoverCheckedListener)
        val rgFonts = popupView.findViewById<RadioGroup>(R.id.rgFonts)
        rgFonts.setOnCheckedChangeListener(rgTypefaceChangedListener)
    }

    /**
     * Relies on the six R.id.circleButton0..5 ids being consecutive integers, since each one is
     * reached as circleButton0 + i.
     */
    private fun configure() {
        for (i in 0..5) {
            val child: View = popupView.findViewById(R.id.circleButton0 + i)
            child.setOnClickListener(onColorButtonClick)

            when (i) {
                0 -> {
                    (child as CircleButton).color =
                        0xFB3335
                    child.contentDescription = activity.getString(R.string.red)
                }

                1 -> {
                    (child as CircleButton).color =
                        0xFFA64D
                    child.contentDescription = activity.getString(R.string.orange)
                }

                2 -> {
                    (child as CircleButton).color =
                        0x9EE271
                    child.contentDescription = activity.getString(R.string.green)
                }

                // Blue, index 3, is pre-selected and painted opaque to match the starting value of
                // selectedDefaultThemeColor.
                3 -> {
                    (child as CircleButton).color =
                        0x57A5F2
                    child.contentDescription = activity.getString(R.string.blue)
                    child.setSelected(true)
                    colorBackground.setBackgroundColor((child as CircleButton).color + 0xff000000.toInt())
                }

                4 -> {
                    (child as CircleButton).color =
                        0xA07DE2
                    child.contentDescription = activity.getString(R.string.purple)
                }

                5 -> {
                    (child as CircleButton).color =
                        0xFF99D3
                    child.contentDescription = activity.getString(R.string.pink)
                }
            }
            // Added in loop order, so buttons[i] is the view with id circleButton0 + i.
            buttons.add((child as CircleButton?)!!)
        }
    }

    //endregion

    //region Helper Methods
    private fun showMemesLayouts(themes: List<BookshelfTheme>) {
        (backButton.parent as View).visibility = View.GONE
        (ivMemePacks.parent as View).visibility = View.VISIBLE
        cancelButton.visibility = View.VISIBLE
        (shareButton.parent as View).visibility = View.VISIBLE
        // Expects at least one theme, and the first theme must have non-null fontColors: the list
        // adapter and the background both read themes[0].fontColors[0].
        addContentToRecycleView(themes)
        colorBackground.setBackgroundColor(
            Color.parseColor(
                themes[0].fontColors!![0]
            )
        )
        // The first theme is always applied on entry; later ones are applied through
        // onThemeClickListener.
        applyMemeTheme(themes[0])

        // Show what is relevant to Memes
        border.visibility = View.GONE
        // Hides the default-mode controls (preset palette, cover toggle, cover image, radio fonts)
        // and shows the theme image with the font and color lists.
        colorPalette.visibility = View.GONE
        coverOptionLayout.visibility = View.GONE
        coverBackground.visibility = View.GONE
        themeBackground.visibility = View.VISIBLE
        themeBackground.alpha = 1f
        memeGridView.visibility = View.GONE
        rgFonts.visibility = View.GONE
        resvFonts.visibility = View.VISIBLE
        resvFontColors.visibility = View.VISIBLE
        rvThemes.visibility = View.VISIBLE
        // Show Layout
        memeSharingLayout.visibility = View.VISIBLE
    }

    private fun applyMemeTheme(theme: BookshelfTheme) {
        // The theme image is resized to a square whose side is the share view's measured height,
        // then center-cropped into themeBackground by Picasso.
        val maxImageSize = rlViewToShare.measuredHeight
        // Load theme Image here
        val creator = Picasso.get().load(File(theme.getImageFilePath()))
            .resize(maxImageSize, maxImageSize).centerCrop()
        creator.into(themeBackground)

        // Load Font Here
        addFontsToRecyclerView(populateFontCollection(theme.fontList))

        // Load themes Colors
        addFontColorToRecyclerView(theme.fontColors!!)
        // A color chosen earlier survives theme switches; only when none is set does the theme's
        // first color apply, e.g. "#FFFFFF" gives 0xFFFFFFFF.
        if (selectedThemeColor == 0) {
            selectedThemeColor = Color.parseColor(theme.fontColors?.get(0))
        }
        // Text colors are applied after the font lists are rebuilt; the color adapter then marks
        // the entry equal to selectedThemeColor as selected.
        tvShareContent.setTextColor(selectedThemeColor)
        tvAuthor.setTextColor(selectedThemeColor)
        tvSource.setTextColor(selectedThemeColor)
    }

    /**
     * Restores default mode: white text, the cover at its toggle's alpha, and the last preset
     * color re-selected and painted opaque.
     */
    fun showDefaultTheme() {
        cancelButton.visibility = View.VISIBLE
        (ivMemePacks.parent as View).visibility = View.VISIBLE
        (shareButton.parent as View).visibility = View.VISIBLE
        (backButton.parent as View).visibility = View.GONE
        rvThemes.visibility = View.GONE
        themeBackground.visibility = View.GONE
        // remove any cached bitmap
        themeBackground.setImageBitmap(null)
        resvFonts.visibility = View.GONE
        resvFontColors.visibility = View.GONE
        rgFonts.visibility = View.VISIBLE
        coverBackground.alpha = if (tbShowCover.isChecked) 1f else 0f
        coverBackground.visibility = View.VISIBLE
        border.visibility = View.VISIBLE
        colorPalette.visibility = View.VISIBLE
        coverOptionLayout.visibility = View.VISIBLE
        tvShareContent.setTextColor(Color.parseColor("#FFFFFF"))
        tvAuthor.setTextColor(Color.parseColor("#FFFFFF"))
        tvSource.setTextColor(Color.parseColor("#FFFFFF"))
        memeGridView.visibility = View.GONE
        memeSharingLayout.visibility = View.VISIBLE
        // Only this button is marked selected; the others were cleared by the last preset click.
        buttons[selectedDefaultThemeColor].isSelected = true
        colorBackground.setBackgroundColor(
            buttons[selectedDefaultThemeColor].color
                    + 0xff000000.toInt()
        )
        // Pushes "Default" and trims the stack to match, as onMemePackClickListener does for pack
        // titles.
        memeShareHistoryStack!!.historyStack.add("Default")
        memeShareHistoryStack!!.currentPosition = memeShareHistoryStack!!.historyStack.size -1
        cleanUpHistoryStack()
    }

    private fun addContentToRecycleView(themes: List<BookshelfTheme>) {
        // Subtracting 0x2000000 lowers only the alpha byte by 2 for a fully opaque parsed color:
        // 0xFFFFFFFF becomes 0xFDFFFFFF.
        val themeColor = Color.parseColor(themes[0].fontColors!![0]) - 0x2000000
        val themeListAdapter =
            ThemesRecycleViewAdapter(activity, themes, this, themes.size, themeColor)
        rvThemes.adapter = themeListAdapter
    }

    private fun addFontsToRecyclerView(fonts: List<TypefaceWithName>) {
        // A new adapter is built on every theme change, with its item count seeded from the list
        // size.
        val fontListAdapter = FontRecyclerViewAdapter(fonts, fonts.size)
        resvFonts.adapter = fontListAdapter
    }

    private fun addFontColorToRecyclerView(fontColors: List<String>) {
        val fontColorListAdapter =
            FontColorsRecyclerViewAdapter(fontColors, fontColors.size)
        resvFontColors.adapter = fontColorListAdapter
    }

    private fun backButtonClick() {
        (backButton.parent as View).visibility = View.GONE
        // Leaves the meme grid for the sharing screen without touching the theme or the history
        // stack.
        cancelButton.visibility = View.VISIBLE
        (ivMemePacks.parent as View).visibility = View.VISIBLE
        (shareButton.parent as View).visibility = View.VISIBLE
        memeGridView.visibility = View.GONE
        memeSharingLayout.visibility = View.VISIBLE
    }
    //endregion

    //region Life Cycle Methods

    init {
        // Kotlin runs property initializers and init blocks in source order; this block comes
        // after every listener property, so attachListenersToViews receives initialized listeners.
        createView()
        // Registration lasts until the cancel button clears it in onDismissClick.
        PurchaseHandler.instance.setImageShareDialog(this)
    }

    //endregion

    //region Contract Implementation

    override fun onThemeClickListener(theme: BookshelfTheme) {
        // Switching theme keeps selectedThemeColor, so a color picked by the user carries over to
        // the new theme.
        applyMemeTheme(theme)
    }

    override fun onMemePackClickListener(memePack: DBMemePack?) {
        // A null pack is ignored; nothing is downloaded or shown.
        if (memePack == null) {
            return
        }
        (memeGridView.adapter as? MemesGridAdapter)?.notifyDataSetChanged()

        // The lambda receives the downloaded themes and runs its UI work through runOnUiThread.
        // The toast callback below handles download errors, and the Boolean callback refreshes the
        // grid when it gets true.
        DownloadThemesAndFontsForMemePack(memePack.parseThemes()) { themes ->
            activity.runOnUiThread {
                try {
                    if (memeGridView.adapter != null) {
                        // Once the download completes, the pack is set to state 0, the same state
                        // as the synthetic Default pack, and saved. This happens only when the
                        // grid has an adapter.
                        memePack.setPackState(0)
                        memePack.update()
                        (memeGridView.adapter as MemesGridAdapter).notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // A failure while saving the pack is only logged, so the themes are still
                    // shown.
                    e.printStackTrace()
                }

                // Called after the pack state update, on the UI thread, since it changes views.
                showMemesLayouts(themes)

                // Add Top Screen to History Stack
                memeShareHistoryStack!!.historyStack.add(memePack.title)
                // For the trace ["Default"], adding "PackA" gives ["Default","PackA"] at position
                // 1; cleanUpHistoryStack then leaves ["PackA"] at position 0.
                memeShareHistoryStack!!.currentPosition = memeShareHistoryStack!!.historyStack.size - 1
                cleanUpHistoryStack()
            }
        }.createProgressDialog(activity)
            .downloadMemePackUsingPicasso(
                memePack,
                null,
                {
                    // Shown for download errors; the dialog stays on the pack grid.
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.toast_error_while_downloading_theme_fonts),
                        Toast.LENGTH_LONG
                    )
                        .show()
                },
                { aBoolean ->
                    if (aBoolean) {
                        // Refreshes the cells only when the Boolean callback reports true and a
                        // grid adapter exists.
                        if (memeGridView.adapter != null) {
                            (memeGridView.adapter as MemesGridAdapter).notifyDataSetChanged()
                        }
                    }
                })
    }

    //endregion

    //region Overriding Methods

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is always consumed: on the pack grid it goes to the screen recorded in the history,
        // elsewhere it closes the dialog. Other keys return false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (memeGridView.visibility == View.VISIBLE) {
                navigateThrowShareScreens(memeShareHistoryStack!!.currentPosition)
            } else {
                // This close path calls dismiss directly, without clearing the history or the
                // PurchaseHandler registration.
                dismiss()
            }
            return true
        }
        return false
    }
    //endregion
    private fun navigateThrowShareScreens(currentPosition: Int) {
        // Titles map to packs by lookup: a stored pack's title brings back its themes, and any
        // other title, such as "Default", falls back to default mode.
        val defineTitle: String = memeShareHistoryStack!!.historyStack[currentPosition]
        val pack: DBMemePack? = DBMemePack.findMemePackByTitle(defineTitle)
        if (pack != null) {
            val themes: List<BookshelfTheme> = pack.parseThemes()
            showMemesLayouts(themes)
        } else {
            showDefaultTheme()
        }

        // Steps the position back by one but never below 0. The history itself is not popped here.
        if (currentPosition > 0) {
            memeShareHistoryStack!!.currentPosition = currentPosition - 1
        }
    }

    private fun cleanUpHistoryStack() {
        // Drops only the oldest entry. After a single push onto a one-entry stack this leaves just
        // the newest title, so the position is reset to 0.
        if (memeShareHistoryStack!!.historyStack.size > 1) {
            memeShareHistoryStack!!.historyStack.removeFirst()
            memeShareHistoryStack!!.currentPosition = 0
        }
    }

    // region Page SubClasses

    private inner class FontRecyclerViewAdapter(
        private val fonts: List<TypefaceWithName>,
        private var size: Int
    ) :
        RecyclerView.Adapter<FontRecyclerViewAdapter.FontHolder>() {
        /**
         * Each item is one TextView showing sample text in the font it stands for.
         */
        inner class FontHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var tvFont: TextView = itemView.findViewById(R.id.tvFont)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.image_share_font_item, parent, false)
            return FontHolder(view)
        }

        override fun onBindViewHolder(holder: FontHolder, position: Int) {
            // Every item shows the same sample string; only its typeface differs, so the user
            // picks by the look of it.
            holder.tvFont.setText(R.string.aa)
            holder.tvFont.typeface = fonts[position].typeface
            holder.tvFont.setOnClickListener {
                // Only the quote text takes the chosen typeface; author and source keep theirs.
                tvShareContent.typeface = fonts[position].typeface
            }

            holder.tvFont.contentDescription = "Font " + fonts[position].name
        }

        override fun getItemCount(): Int {
            // Returns the larger of the constructor's size and the list size, so the count is
            // never below fonts.size.
            if (size < fonts.size) {
                size = fonts.size
            }
            return size
        }
    }

    private inner class FontColorsRecyclerViewAdapter(
        private val fontColors: List<String>,
        private var size: Int
    ) :
        RecyclerView.Adapter<FontColorsRecyclerViewAdapter.FontColorHolder>() {
        inner class FontColorHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var btnFontColor: CircleButton = itemView.findViewById(R.id.circleButton)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FontColorHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.image_font_color_item, parent, false)
            return FontColorHolder(view)
        }

        override fun onBindViewHolder(holder: FontColorHolder, position: Int) {
            // Each entry is a color string such as "#FF0000", parsed to an ARGB int.
            val parseColor = Color.parseColor(fontColors[position])
            holder.btnFontColor.setColor(parseColor)
            // An entry counts as selected when its parsed value equals selectedThemeColor, the
            // value applyMemeTheme and the click below set.
            val isColoSelected = selectedThemeColor == parseColor
            holder.btnFontColor.isSelected = isColoSelected
            // One click recolors the quote, source, author and background, tells the themes
            // adapter, then rebinds every item so only the new color shows as selected.
            holder.btnFontColor.setOnClickListener {
                selectedThemeColor = parseColor
                tvShareContent.setTextColor(parseColor)
                tvSource.setTextColor(parseColor)
                tvAuthor.setTextColor(parseColor)
                colorBackground.setBackgroundColor(parseColor)
                if (rvThemes.adapter != null) {
                    val themeListAdapter =
                        rvThemes.adapter as ThemesRecycleViewAdapter
                    themeListAdapter.notifyThemeListAdapter(parseColor)
                }
                // Rebinding everything is what clears the old selection, because selection is
                // worked out in onBindViewHolder.
                notifyDataSetChanged()
            }
            // Screen readers hear a "selected" prefix, when that applies, followed by the raw
            // color string.
            val contentDescription = java.lang.StringBuilder()
            if (isColoSelected) {
                contentDescription.append(activity.getString(R.string.content_description_selected))
            }
            contentDescription.append(fontColors[position])
            holder.btnFontColor.contentDescription = contentDescription
        }

        override fun getItemCount(): Int {
            // Same rule as the font adapter: the count is never smaller than the list.
            if (size < fontColors.size) {
                size = fontColors.size
            }
            return size
        }
    }

    // endregion

    // region Coroutines
    suspend fun downloadMemePacks() {
        // Launched in the activity's lifecycleScope. A non-cancelable progress dialog covers the
        // whole load and is dismissed only at the end.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setTitle(activity.getString(R.string.meme_pack_dialog_title))
        progressDialog.setMessage(activity.getString(R.string.meme_pack_dialog_text))
        progressDialog.isIndeterminate = false
        progressDialog.setCancelable(false)
        progressDialog.show()
        // Only the server call runs on the IO dispatcher; the grid is then filled from
        // DBMemePack.getAllMemePack(), read after this call returns.
        withContext(Dispatchers.IO) {
            Server.getInstance().getMemeList()
        }
        // Toolbar switches to grid mode: cancel, meme and share are hidden and only back shows,
        // which backButtonClick undoes.
        cancelButton.visibility =  View.GONE
        (ivMemePacks.parent as View).visibility =  View.GONE
        (shareButton.parent as View).visibility =  View.GONE
        (backButton.parent as View).visibility =  View.VISIBLE
        populateMemePacksCollection()
        // The grid lists memePacks with the synthetic Default first, and reports clicks to this
        // dialog through onMemePackClickListener.
        val adapter = MemesGridAdapter(
            activity,
            R.layout.meme_image_item,
            memePacks,
            this,
            bookCover
        )
        memeGridView.adapter = adapter
        // SKU details are synced only while online. The sync runs inline, so the grid appears only
        // once it returns.
        if (BookshelfApp.isNetworkAvailable()) {
            syncMemePacksStateWithGoogle(adapter)
        }
        // The sharing layout and the grid are swapped, the state that onKeyDown checks through
        // memeGridView's visibility.
        memeSharingLayout.visibility =  View.GONE
        memeGridView.visibility  =  View.VISIBLE
        progressDialog.dismiss()
    }

    suspend fun syncMemePacksStateWithGoogle(memesGridAdapter: MemesGridAdapter) {
                // With no SKUs (null), the adapter keeps whatever SKU details it had.
                val skus = DBMemePack.getAllMemePackSkus()
                if (skus != null) {
                    val skuList = PurchaseHandler.instance
                        .querySkuDetails(skus)
                    memesGridAdapter.setSkuDetails(skuList)
                }
    }

    // endregion
}
