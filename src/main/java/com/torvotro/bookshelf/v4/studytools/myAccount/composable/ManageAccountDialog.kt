/*
 * Shows a dialog fragment with Compose content: a title row with a close button, then three
 * tappable rows. Two rows open web addresses with ACTION_VIEW intents, and the third passes the
 * held account data to a removal confirmation dialog. onCreateView builds a ComposeView and gives
 * it a modifier sized by the tablet flag from AppSettings, with a dark background. ShowContent
 * then hands that modifier to DialogContent, which lays out all four rows in one centered column.
 * The constructor's accountData is the only state the rows depend on, and only the delete row
 * reads it.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount.composable

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Arrangement.Top
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.ExperimentalUnitApi
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.DialogFragment
import com.torvotro.bookshelf.settings.AppSettings
import com.torvotro.bookshelf.v4.studytools.myAccount.RemoveAccountData
import com.torvotro.bookshelf.v4.studytools.myAccount.displayAccountRemoveConfirmationDialog
import com.belvinix.bookshelf.R

/**
 * The account data is read only when the delete row is tapped; the close button and the other two
 * rows work without it.
 */
@ExperimentalMaterialApi
@ExperimentalUnitApi
class ManageAccountDialog(private val accountData: RemoveAccountData? = null) : DialogFragment() {

    /**
     * Recreated by the system through the no-argument constructor, it has no accountData, so it
     * closes before its view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // dismissAllowingStateLoss lets the close go through even after the fragment's state has
        // been saved, where a plain dismiss would throw.
        if (accountData == null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // On a tablet the content is fixed at 360dp wide; on a phone it takes all the width the
        // dialog window gives it. The same 360dp is the minimum height below, so a tablet shows a
        // box of at least 360 by 360dp.
        val mMod = if (AppSettings.getInstance().isTablet) Modifier.width(360.dp) else Modifier.fillMaxWidth()
        // requireContext throws if the fragment is detached, but onCreateView runs while the
        // fragment is attached.
        val ctx = requireContext()
        val compose = ComposeView(ctx)
        // The dark background is the content's: the titles are white. It is at least 360dp high, and
        // higher where a narrow phone wraps the rows' texts onto more lines.
        compose.setContent {
            // Modifier order matters here: background wraps heightIn, so the dark fill is drawn
            // over the measured size, which includes the 360dp floor, not just the rows' own
            // height.
            ShowContent(mMod
                    .background(color = DB_BACKGROUND, shape = RectangleShape)
                    .heightIn(min = 360.dp))
        }
        // The ComposeView is returned directly, so no layout is inflated and the dialog's whole
        // view is this Compose host.
        return compose
    }

    /**
     * internal lets code in the same module call this; the preview below calls it with the default
     * empty Modifier.
     */
    @Composable
    internal fun ShowContent(modifier: Modifier = Modifier) {
        DialogContent(modifier)
    }

    @Composable
    private fun DialogContent(modifier: Modifier) {
        // One size is used for the Close label and every row text: 16sp on a tablet, 14sp on a
        // phone. Passed as fontSize, it overrides the size of the typography style each row text
        // also sets. The style still supplies its other attributes.
        val fontSize = (if (AppSettings.getInstance().isTablet) 16 else 14).sp
        // Arrangement.Center only matters when the 360dp minimum height is more than the rows
        // need. The spare height is then split above the title row and below the last row.
        Column(
                modifier = modifier,
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = CenterHorizontally
        ) {
            //title
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(align = CenterVertically)
                            .padding(start = 16.dp, top = 24.dp, end = 16.dp), // outer padding
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                // The weight makes the title take all width not used by the Close button.
                // Centered text is therefore centered in that remaining space, not across the
                // whole row.
                Text(
                        text = "Manage Account",
                        modifier = Modifier
                                .weight(1f, true)
                                .wrapContentHeight(CenterVertically)
                                .padding(top = 4.dp),
                        color = DB_GREEN,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.h5
                )
                // The 4dp padding comes before clickable, so the tappable and drawn area is the
                // placeholder under its word, not the padding around it.
                Box(
                        modifier = Modifier
                                .padding(4.dp)
                                .clickable {
                                    // dismiss closes this dialog fragment itself, so unlike the
                                    // three rows it needs no activity.
                                    dismiss()
                                },
                        contentAlignment = Alignment.Center
                ) {
                    // matchParentSize sizes the image after the label has been measured. The Box
                    // therefore takes its size from the label, and FillBounds stretches the
                    // drawable to that size whatever its own aspect ratio.
                    Image(
                            painterResource(R.drawable.close_option),
                            contentDescription = null,
                            contentScale = ContentScale.FillBounds,
                            modifier = Modifier.matchParentSize()
                    )
                    // The label's padding, 8dp at the sides and 10dp above and below, sets how far
                    // the button image reaches past the word.
                    Text(
                            text = stringResource(R.string.account_close),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                            color = Color(0xFF212121),
                            fontFamily = FontFamily.SansSerif,
                            fontSize = fontSize
                    )
                }
            }

            //Update My information
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(align = CenterVertically)
                            .padding(start = 16.dp, top = 32.dp, end = 16.dp) // outer padding
                            .clickable {
                                // getActivity() is null when the fragment is not attached
                                // to an activity. The safe call then drops the tap instead of
                                // throwing.
                                getActivity()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://acmereads.example/account")))
                            },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                // The row's 16dp side and 32dp top padding come before its clickable, so taps and
                // the ripple only cover the area inside those margins. Each row's column stacks a
                // white title, a gray description and a divider from the top.
                Column(
                        modifier = Modifier
                                .fillMaxWidth(),
                        verticalArrangement = Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    Text(
                            text = "Update My information",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically)
                                    .padding(top = 4.dp),
                            style = MaterialTheme.typography.caption,
                            color = Color.White,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    // The description sits 4dp below the title and wraps within the row width left
                    // after the 16dp side margins.
                    Text(
                            text = "Select to update your account information.",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically)
                                    .padding(top = 4.dp),
                            style = MaterialTheme.typography.overline,
                            color = Color.Gray,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    // The 16dp top padding puts space between the description and the line; the
                    // next row's 12dp top padding puts space below it.
                    Divider(
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .width(1.dp)
                                    .padding(top = 16.dp),
                            color = Color.Gray
                    )
                }
            }

            //Support and Troubleshooting
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(align = CenterVertically)
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp) // outer padding
                            .clickable {
                                // This follows the row above: a tap opens a web address with an
                                // ACTION_VIEW intent through the attached activity, and does
                                // nothing while the fragment is detached.
                                getActivity()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.acmereads.example/category/85-using-the-app")))
                            },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                Column(
                        modifier = Modifier
                                .fillMaxWidth(),
                        verticalArrangement = Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    Text(
                            text = "Support and Troubleshooting",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically)
                                    .padding(top = 4.dp),
                            style = MaterialTheme.typography.caption,
                            color = Color.White,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    Text(
                            text = "Select to learn about Bookshelf and troubleshoot common issues.",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically)
                                    .padding(top = 4.dp),
                            style = MaterialTheme.typography.overline,
                            color = Color.Gray,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    // The same 16dp gap above the line and 12dp from the next row's padding keep
                    // all row separators evenly spaced.
                    Divider(
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .width(1.dp)
                                    .padding(top = 16.dp),
                            color = Color.Gray
                    )
                }
            }

            //delete account
            Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .wrapContentHeight(align = CenterVertically)
                            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp) // outer padding
                            .clickable {
                                // let runs only when an activity is attached, and hands that
                                // activity to the confirmation dialog together with the account
                                // data.
                                getActivity()?.let {
                                    // The !! requires accountData to be set at tap time; a dialog
                                    // built with the default null is dismissed in onCreate.
                                    displayAccountRemoveConfirmationDialog(it, accountData!!)
                                }
                            },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
            ) {
                // Only this row adds bottom padding. Its 24dp matches the title row's 24dp top
                // padding, so the content has equal margins above and below.
                Column(
                        modifier = Modifier
                                .fillMaxWidth(),
                        verticalArrangement = Top,
                        horizontalAlignment = Alignment.Start
                ) {
                    Text(
                            text = "Delete my Acme Reads Account",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically)
                                    .padding(top = 4.dp),
                            style = MaterialTheme.typography.caption,
                            color = Color.White,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    // Unlike the other two descriptions, this one has no 4dp top padding, so it
                    // sits directly under its title.
                    Text(
                            text = "Select to PERMANENTLY remove ALL of your account information from Acme Reads Servers.",
                            modifier = Modifier
                                    .wrapContentWidth()
                                    .wrapContentHeight(align = CenterVertically),
                            style = MaterialTheme.typography.overline,
                            color = Color.Gray,
                            fontSize = fontSize,
                            fontWeight = FontWeight.Normal,
                            fontFamily = FontFamily.SansSerif,
                            textAlign = TextAlign.Start
                    )
                    // The row's 24dp bottom padding lies below this last divider, keeping it off
                    // the content's lower edge.
                    Divider(
                            modifier = Modifier
                                    .fillMaxWidth()
                                    .width(1.dp)
                                    .padding(top = 16.dp),
                            color = Color.Gray
                    )
                }
            }
        }
    }

    /**
     * This renders the content alone, without the tablet width or the minimum height set up in
     * onCreateView.
     */
    @Preview
    @Composable
    fun DefaultPreview() {
        // The default Modifier also leaves out the dark background, so the white titles are drawn
        // on whatever the preview canvas shows.
        ShowContent()
    }

}
