/*
 * Legal information panel shown as a web view. Its text is built once in the constructor: an asset
 * file picked by device language is read, and the app version is inserted after the version label.
 * The other methods return fixed values or that text.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class LegalInformationDetails extends BaseMyAccountDetails {

    private final StringBuilder aboutContent;

    LegalInformationDetails(ProvideContextInterface contextInterface) {
        super(contextInterface);

        // Portuguese devices get the Portuguese asset; every other language gets the default one.
        final String fileName = Utils.getDeviceLanguage().equalsIgnoreCase("pt") ? "AboutContentPt.txt" : "AboutContent.txt";
        // Fallback used only when the package lookup below fails.
        int pInfoVCode = 24811606;

        try {
            pInfoVCode = contextInterface.getMainActivity().getPackageManager().getPackageInfo(contextInterface.getMainActivity().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        aboutContent = new StringBuilder();

        BufferedReader reader = null;
        InputStreamReader isReader = null;
        InputStream contentInputStream = null;

        try {
            final String versionCode = String.valueOf(pInfoVCode);
            contentInputStream = getMainActivity().getResources().getAssets().open(fileName);
            isReader = new InputStreamReader(contentInputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(isReader);

            String str;
            // readLine drops line breaks, so lines are joined with nothing between them.
            while ((str=reader.readLine()) != null) {
                aboutContent.append(str);
            }

            String buildVersion = BookshelfApp.getBookshelfAppVersionName();

            // Preview builds show name, version code and build hash, as "name (code) - build:
            // hash"; other builds show the name only.
            if(BookshelfApp.isPreviewVersion()){
                buildVersion = BookshelfApp.getBookshelfAppVersionName() + " (" +versionCode+ ") - build: "+BookshelfApp.getBookshelfSourceCodeGitHash();
            }

            if(aboutContent != null && aboutContent.length() > 0) {

                if(Utils.getDeviceLanguage().equalsIgnoreCase("pt")){
                    // The version goes just past the label plus one more character: "versão" has 6
                    // letters, so the offset is 7, and "version" has 7, so 8. Example: in "App
                    // version " the label is at index 4, so the text goes in at 12, after the
                    // space.
                    final int index = aboutContent.indexOf("versão");
                    aboutContent.insert((index + 7),buildVersion);

                }else {
                    final int index = aboutContent.indexOf("version");
                    aboutContent.insert((index + 8), buildVersion);
                }
            }

        } catch (Exception e) {
            e.getMessage();

        } finally {
            // All three readers are closed in one try, so a failure closing one skips those after
            // it.
            try {
                if (isReader != null) {
                    isReader.close();
                }
                if (contentInputStream != null) {
                    contentInputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }

            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.WEB_VIEW;
    }

    @Override
    public String getWebViewContent() {
        return aboutContent.toString();
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return null;
    }

    @Override
    public int getTitleResId() {
        return R.string.legal_information;
    }

    @Override
    public void initControlsForView(View viewTitle, View viewEditCreate, ImageView imageViewIcon) {}

    @Override
    public boolean shouldRegisterForEvents() {
        return false;
    }

}
