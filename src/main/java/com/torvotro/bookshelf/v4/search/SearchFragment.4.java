package com.torvotro.bookshelf.v4.search;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.datamodel.DBMediaAuthors;
import com.torvotro.bookshelf.datamodel.DBQuoteTopic;
import com.torvotro.bookshelf.datamodel.DBSearchContent;
import com.torvotro.bookshelf.events.v4.EvtOnlineServerSearchResults;
import com.torvotro.bookshelf.services.SearchService;
import com.belvinix.bookshelf.BookshelfApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import timber.log.Timber;

public class SearchFragment extends Fragment {

    private boolean isContentViewCalledFromABook = false;
    /**
     * Static, so every instance of this fragment shares the same slide distance.
     */
    private static int translationX;
    private ImageView ivBookContentBackButton;


    private View previousLayout;
    private ListView lvBookContent;


    /**
     * Static class to SearchMetaData
     */

    public static class SearchMetadata {
        String searchPhrase;
        boolean searchTorvoTro;
    }


    /**
     * The int values are what switchViews and switchContentViews receive, not the enum itself.
     */
    public enum AnimationDirection {
        DIRECTION_LEFT(0), DIRECTION_RIGHT(1), NO_DIRECTION(-1);

        private int value;

        AnimationDirection(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }



    /**
     * Collecting all books that have corresponding index files, this 'DBBook'
     * objects are then added to a list and returned
     * @return the collection of books to be used for search
     */
    private List<DBBook> prepareBookIndexesForSearch() {
        BookshelfApp.bookshelfAppSearchModel.indexesAvailable = getIndexFiles();
        // getIndexFiles returns null rather than an empty list when nothing qualifies, so both
        // cases mean there is nothing to search.
        if (BookshelfApp.bookshelfAppSearchModel.indexesAvailable == null
                || BookshelfApp.bookshelfAppSearchModel.indexesAvailable.size() == 0) {
            return null;
        } else if (BookshelfApp.bookshelfAppSearchModel.indexesAvailable != null) {
            TreeMap<String, DBBook> treeMap = new TreeMap<>();
            for (String bookId: BookshelfApp.bookshelfAppSearchModel.indexesAvailable) {
                // Drops the leading "B" of the index file name, leaving the numeric book id;
                // getIndexFiles already parsed the same id, so this parse does not fail for names
                // it returned.
                bookId = bookId.substring(1);
                int iBookId = Integer.parseInt(bookId);
                DBBook book = DBBook.findBookByBookID(iBookId);
                // Books are keyed by title, so the returned list is sorted by title and two books
                // with the same title keep only the one whose index file was listed last.
                treeMap.put(book.getTitle(), book);
            }

            // Obtaining the map entries
            ArrayList<DBBook> listBooks = new ArrayList<>(treeMap.values());
            return listBooks;
        } else return null;
    }

    /**
     * Getting all book indexes available for search (and stored on the appropriate
     * directory
     * @return a list of all index files currently available for search
     */
    private ArrayList<String> getIndexFiles() {
        ArrayList<String> ifiles = new ArrayList<>();
        String indexFolder = getIndexesDbFolder();
        File directory = new File(indexFolder);
        File[] files = directory.listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            // Only plain files named "B<id>" count; "-journal" and ".back" files beside an index
            // are excluded, as are directories.
            if (file.getName().startsWith("B") && !file.getName().endsWith("-journal")
                    && !file.getName().endsWith(".back") && !file.isDirectory()) {
                try {
                    // A name that is not "B" followed by digits, or a failed book lookup, throws
                    // here; the catch below skips only that file.
                    DBBook book = DBBook.findBookByBookID(Integer.parseInt(file.getName().substring(file.getName().indexOf("B") + 1)));
                    // Only index files whose book is not archived are used for search
                    if (!book.isArchived()) {
                        ifiles.add(file.getName());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Null covers both an unlistable directory and a folder with no usable index, so callers
        // need only one check.
        return ifiles.isEmpty() ? null : ifiles;
    }

    /**
     * Method to return the absolute path of the folder where the
     * indexes, per book are located
     * @return absolute path of the index files
     */
    private String getIndexesDbFolder() {
        // java.io.File drops the trailing separator, so the returned path has no trailing slash.
        String userPath = BookshelfApp.getUserPath() + "/books/";
        File fileFolder = new File(userPath);
        return fileFolder.getAbsolutePath();
    }

    /**
     * Method that writes the recent search list to a text file, one search per line
     */
    private void recentSearchesSaveToFile() throws Exception {
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        OutputStreamWriter outStreamWriter = new OutputStreamWriter(fileOutputStream);
        for (String searchedElement : SearchService.recentSearchList) {
            outStreamWriter.write(searchedElement + "\n");
        }
        outStreamWriter.close();
    }

    /**
     * This static method will save a json string to a file, named appropriately
     * @param filename
     * @param jsonString
     */

    private static void saveJsonStringToFile(String filename, String jsonString)  {
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(BookshelfApp.getUserPath(), filename);
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(jsonString.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
    }

    /**
     * Method that de-serializes a saved search result json file into the list
     * type matching the file name
     * @return the deserialized list, or null if it could not be read
     */
    private static List readJsonStringFromFile(String jsonFile) {
        FileInputStream inputStreamReader = null;
        Gson gson = new Gson();
        List list = null;
        try {
            File file = new File(BookshelfApp.getUserPath(), jsonFile);
            inputStreamReader = new FileInputStream(file);
            StringBuilder s = new StringBuilder();
            int i;
            while ((i = inputStreamReader.read()) != -1) {
                s.append((char) i);
            }
            Timber.e("deserialized search result is:...%s", s.toString());
            // The file name picks the element type Gson builds; a name not listed here returns
            // null. The TypeToken is needed because a plain List class would give Gson no element
            // type.
            if (jsonFile.equals("searches-authors.json")) {
                // An empty file leaves the list null instead of parsing an empty string.
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBMediaAuthors>)gson.fromJson(s.toString(), new TypeToken<List<DBMediaAuthors>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-titles.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<BookSearchItem>)gson.fromJson(s.toString(), new TypeToken<List<BookSearchItem>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-content.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBSearchContent>)gson.fromJson(s.toString(), new TypeToken<List<DBSearchContent>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-topics.json")) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<DBQuoteTopic>)gson.fromJson(s.toString(), new TypeToken<List<DBQuoteTopic>>() {}.getType());
                }
            } else if (jsonFile.equals("searches-books-with-content.json") ) {
                if (s.toString() != null && s.toString().length() > 0) {
                    list = (List<BookWithContentObject>) gson.fromJson(s.toString(), new TypeToken<List<BookWithContentObject>>() {}.getType());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return list;
    }


    /**
     * Saving the search phrase and search scope to the metadata json file
     * @param searchPhrase
     * @param searchTorvoTro
     */

    private static void serializeSearchMetadata (String searchPhrase, boolean searchTorvoTro) {
        Gson gson = new Gson();
        SearchMetadata searchMetadata = new SearchMetadata();
        searchMetadata.searchPhrase = searchPhrase;
        searchMetadata.searchTorvoTro = searchTorvoTro;
        String metadataJsonStringToSave = gson.toJson(searchMetadata);
        saveJsonStringToFile("searches-metadata.json", metadataJsonStringToSave);
    }

    /**
     * De-serializing the saved search metadata (from a json file)
     * @return the saved metadata, default metadata if no file exists, or null if
     * reading failed
     */
    private static SearchMetadata deserializeSearchMetadata() {
        FileInputStream inputStreamReader = null;
        Gson gson = new Gson();
        SearchMetadata searchMetadata;
        String jsonFile = "searches-metadata.json";
        File file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            try {
                file = new File(BookshelfApp.getUserPath(), jsonFile);
                inputStreamReader = new FileInputStream(file);
                StringBuilder s = new StringBuilder();
                int i;
                while ((i = inputStreamReader.read()) != -1) {
                    s.append((char) i);
                }
                Timber.e("deserialized search result metadata :...%s", s.toString());
                searchMetadata = gson.fromJson(s.toString(), SearchMetadata.class);
                return searchMetadata;

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                    }
                }
            }
        } else {
            // Without a saved file the default is a single-space phrase with the wider search
            // scope switched on.
            searchMetadata = new SearchMetadata();
            searchMetadata.searchPhrase = " ";
            searchMetadata.searchTorvoTro = true;
            return searchMetadata;
        }
        return null;
    }

    public static SearchMetadata deserializeLastSavedOnlineServerSearchResults() {
        String jsonFile;
        List authorsList = null;

        jsonFile = "searches-authors.json";
        File file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            authorsList = readJsonStringFromFile(jsonFile);
        }
        List titleList  = null;
        jsonFile = "searches-titles.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            titleList  = readJsonStringFromFile(jsonFile);
        }
        List contentList = null;
        jsonFile = "searches-content.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            contentList = readJsonStringFromFile(jsonFile);
        }
        List topicsList = null;
        jsonFile = "searches-topics.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            topicsList = readJsonStringFromFile(jsonFile);
        }
        List bookWithContentList = null;
        jsonFile = "searches-books-with-content.json";
        file = new File(BookshelfApp.getUserPath() + "/" + jsonFile);
        if (file.exists()) {
            bookWithContentList = readJsonStringFromFile(jsonFile);
        }
        EvtOnlineServerSearchResults onlineServeSearchsResults =
                new EvtOnlineServerSearchResults(authorsList, titleList, contentList, topicsList,
                        bookWithContentList);
        // The model's results are replaced even when every file was missing, in which case all
        // five lists are null.
        BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults = onlineServeSearchsResults;
        // The results are installed before the metadata is read, so they are in place whatever the
        // metadata read returns.
        return deserializeSearchMetadata();
    }


    public static void serializeCurrentOnlineServerSearchResults(String searchPhrase, boolean searchTorvoTro) {
        Gson gson = new Gson();
        String authorsJsonString = null,
                titlesJsonString = null, contentJsonString = null, bookWithContentJsonString = null,
        topicsJsonString = null;
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList() != null) {
            authorsJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getAuthorsList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList() != null) {
            titlesJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBooksTitleList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList() != null) {
            contentJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookContentList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList() != null) {
            topicsJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getTopicsList());
        }
        if (BookshelfApp.bookshelfAppSearchModel != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults != null
                && BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList() != null) {
            bookWithContentJsonString = gson.toJson(BookshelfApp.bookshelfAppSearchModel.evtOnlineServerSearchResults.getBookWithContentObjectList());
        }

        // A null list writes nothing, so a file left by an earlier save stays on disk and is read
        // back with the newer metadata.
        if (authorsJsonString != null) {
            saveJsonStringToFile("searches-authors.json", authorsJsonString);
        }
        if (titlesJsonString != null) {
            saveJsonStringToFile("searches-titles.json", titlesJsonString);
        }
        if (contentJsonString != null) {
            saveJsonStringToFile("searches-content.json", contentJsonString);
        }
        if (topicsJsonString != null) {
            saveJsonStringToFile("searches-topics.json", topicsJsonString);
        }
        if (bookWithContentJsonString != null) {
            saveJsonStringToFile("searches-books-with-content.json", bookWithContentJsonString);
        }
        // Metadata is always written, even when no result list was saved.
        serializeSearchMetadata(searchPhrase, searchTorvoTro);
    }

    private void removeRecentSearchesFile() {
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Method that reads the recent search list from its file, if such file exists,
     * and then fills the recent search layout
     */
    private void recentSearchesReadFromFile() throws Exception {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        File file = new File(BookshelfApp.getUserPath(), "recent_searches.txt");
        if (file.exists()) {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // The list is cleared only when the file exists; with no file the current list is kept
            // and the layout is still filled from it.
            SearchService.recentSearchList.clear();
            String searchedElement = "";
            while ((searchedElement = bufferedReader.readLine()) != null) {
                SearchService.recentSearchList.add(searchedElement);
            }
            bufferedReader.close();
        }
        fillRecentSearchLayout();
        if (inputStreamReader != null) inputStreamReader.close();
        if (fileInputStream != null) fileInputStream.close();
    }

    private View currentShownLayout;

    /**
     * Directions are compared as ints; any value other than DIRECTION_LEFT or DIRECTION_RIGHT,
     * including NO_DIRECTION, just resets both positions with no animation.
     */
    public final void switchViews(final View previousView,
                                  final View currentView, int animationTypeDiretion) {
        if (previousView == null) return;
        if (currentView == null) return;
        currentView.setVisibility(View.VISIBLE);
        // DIRECTION_LEFT starts the new view one translationX to the right and slides it to 0
        // while the old view moves to -translationX; DIRECTION_RIGHT mirrors this. With
        // translationX of 800, the new view goes from 800 to 0 over 475 ms.
        if (animationTypeDiretion == AnimationDirection.DIRECTION_LEFT.getValue()) {
            previousView.setX(0);
            currentView.setX(SearchFragment.translationX);
            previousView.animate().translationX(-SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else if (animationTypeDiretion == AnimationDirection.DIRECTION_RIGHT.getValue()) {
            previousView.setX(0);
            currentView.setX(-SearchFragment.translationX);
            previousView.animate().translationX(SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else {
            currentView.setX(0);
            previousView.setX(0);
        }
        previousView.setVisibility(View.GONE);
        // Recorded even when no animation ran, so these fields always name the last pair switched.
        currentShownLayout = currentView;
        previousLayout = previousView;
    }
    public final void switchContentViews(final View previousView,
                                         final View currentView, int animationTypeDiretion) {
        // Cleared before the null checks, so the flag is reset even when no switch happens.
        isContentViewCalledFromABook = false;
        if (previousView == null) return;
        if (currentView == null) return;
        currentView.setVisibility(View.VISIBLE);
        if (animationTypeDiretion == AnimationDirection.DIRECTION_LEFT.getValue()) {
            previousView.setX(0);
            currentView.setX(SearchFragment.translationX);
            previousView.animate().translationX(-SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else if (animationTypeDiretion == AnimationDirection.DIRECTION_RIGHT.getValue()) {
            previousView.setX(0);
            currentView.setX(-SearchFragment.translationX);
            previousView.animate().translationX(SearchFragment.translationX);
            previousView.animate().setDuration(475);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(475);
            currentView.animate().start();
            previousView.animate().start();
        } else {
            // Zero-duration animations to 0 settle both views at rest when there is no direction.
            previousView.setX(0);
            currentView.setX(0);
            previousView.animate().translationX(0);
            previousView.animate().setDuration(0);
            currentView.animate().translationX(0);
            currentView.animate().setDuration(0);
            currentView.animate().start();
            previousView.animate().start();
        }
        // The back button is shown only when the book content list is the incoming view;
        // ivBookContentBackButton must already be set.
        if (currentView.equals(lvBookContent)) {
            ivBookContentBackButton.setVisibility(View.VISIBLE);
        } else {
            ivBookContentBackButton.setVisibility(View.GONE);
        }
        previousView.setVisibility(View.GONE);
    }




}
