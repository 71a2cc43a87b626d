package com.torvotro.bookshelf.v4.studytools.myAccount;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.idle;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.openTab;
import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.texts;
import static com.belvinix.bookshelf.testsupport.Wait.waitUntil;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.testsupport.BackgroundWork;
import com.belvinix.bookshelf.testsupport.Screen;
import com.belvinix.bookshelf.testsupport.StartedServices;
import com.belvinix.bookshelf.testsupport.TestAccounts;
import com.belvinix.bookshelf.v4.LibraryMediator;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBBook;
import com.torvotro.bookshelf.download.DownloadEBookExecutorService;
import com.torvotro.bookshelf.events.EvtEBookDownload;
import com.torvotro.bookshelf.events.v4.EvtBookIndexingFinished;
import com.torvotro.bookshelf.services.indexing.IndexManager;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.BaseStudyPlansSetter;
import com.torvotro.bookshelf.v4.studytools.myAccount.studyplans.StudyPlansController;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/** The study plan screens of My Account, driven as a user would, for the study plan tests. */
final class StudyPlanScreens {
    static final int BOOK = 3101; // "The Quiet Garden", free in a new account's library
    static final String TITLE = "The Quiet Garden";

    private StudyPlanScreens() {
    }

    /**
     * The rule every study plan test class holds: each test starts from a fresh study plan state
     * ({@link #freshStudyPlanState()}), and the downloads and indexing it started end before the next
     * test (BackgroundWork).
     */
    static TestRule eachTest() {
        return new ExternalResource() {
            @Override
            protected void before() {
                freshStudyPlanState();
            }

            @Override
            protected void after() {
                BackgroundWork.waitUntilDone();
            }
        };
    }

    /**
     * What a new app process starts without: the study plan screens an earlier test's activity left
     * subscribed to the (static) EventBus, and the StudyPlansController singleton's selection.
     */
    static void freshStudyPlanState() {
        try {
            Field types = EventBus.class.getDeclaredField("typesBySubscriber");
            types.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) types.get(EventBus.getDefault())).keySet())) {
                if (subscriber instanceof Fragment || subscriber instanceof BaseStudyPlansSetter
                        || subscriber instanceof BaseMyAccountDetails || subscriber instanceof android.widget.PopupWindow) {
                    EventBus.getDefault().unregister(subscriber);
                }
            }
            Constructor<StudyPlansController> make = StudyPlansController.class.getDeclaredConstructor();
            make.setAccessible(true);
            StudyPlansController fresh = make.newInstance();
            for (Field f : StudyPlansController.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(StudyPlansController.getInstance(), f.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's main screen of the test, as last started by {@link #startWithDownloadedBook()}. */
    static org.robolectric.android.controller.ActivityController<MainActivity4> app;

    /** Signs in a new account, starts the app, downloads its free e-book and opens My Account. */
    static MainActivity4 startWithDownloadedBook() {
        TestAccounts.signInNewAccount();
        MainActivity4.mCurrentFragment = null;
        app = Robolectric.buildActivity(MainActivity4.class).setup();
        MainActivity4 activity = app.get();
        LibraryMediator.syncLibrary(null);
        waitUntil("library synced", () -> DBBook.findBookByBookID(BOOK) != null);
        // as a tap on the archived title in the library does; done once the book is indexed too
        IndexingWatch indexed = new IndexingWatch();
        EventBus.getDefault().register(indexed);
        EventBus.getDefault().post(new EvtEBookDownload(DBBook.findBookByBookID(BOOK), EvtEBookDownload.EBOOKDOWNLOADSTATE.QUEUED, 0.0));
        waitUntil("book downloaded and indexed", () -> {
            StartedServices.runDownloads();
            return indexed.done && !DBBook.findBookByBookID(BOOK).isArchived()
                    && DownloadEBookExecutorService.getInstance().downloadCount() == 0
                    && !IndexManager.checkIfIndexingIsInProgressForBook(BOOK);
        });
        EventBus.getDefault().unregister(indexed);
        openTab(activity, R.id.btnMyAccount, R.id.message_settings);
        return activity;
    }

    /** Hears the end of the book's indexing (posted from the indexing thread). */
    public static final class IndexingWatch {
        volatile boolean done;

        public void onEvent(EvtBookIndexingFinished e) {
            done |= e.getBookId() == BOOK;
        }
    }

    static void openStudyPlans(MainActivity4 activity) {
        activity.findViewById(R.id.study_plans_settings).performClick();
        waitUntil("study plans shown", () -> shown(activity, R.id.add_study_plan));
    }

    static void openAddForm(MainActivity4 activity) {
        openStudyPlans(activity);
        activity.findViewById(R.id.add_study_plan).performClick();
        waitUntil("add form shown", () -> shown(activity, R.id.done));
    }

    static void chooseEntireBook(MainActivity4 activity) {
        step(activity, R.id.ll_select_book, R.id.lv_books);
        ListView books = activity.findViewById(R.id.lv_books);
        waitUntil("book listed", () -> listedRow(books) != null);
        // a finger on the book's row as laid out in the list; refused with a toast while the book is still being indexed
        waitUntil("contents shown", () -> {
            if (!shown(activity, R.id.book_info_container)) {
                MyAccountJobsTest.tap(listedRow(books));
                idle(2);
            }
            return shown(activity, R.id.book_info_container);
        });
        activity.findViewById(R.id.select_entire_book).performClick();
        waitUntil("form shown", () -> shown(activity, R.id.done));
        assertTrue(texts(activity).contains(TITLE));
    }

    /** The row of the list that shows the book's title, once the list has laid it out. */
    private static View listedRow(ListView books) {
        for (int i = 0; i < books.getChildCount(); i++) {
            TextView title = books.getChildAt(i).findViewById(R.id.book_title);
            if (title.isShown() && TITLE.contentEquals(title.getText())) {
                return books.getChildAt(i);
            }
        }
        return null;
    }

    /** Adds a plan with the form's defaults (every day, 30 min, three months from today) under this name. */
    static void addDefaultPlan(MainActivity4 activity, String name) {
        openAddForm(activity);
        chooseEntireBook(activity);
        ((TextView) activity.findViewById(R.id.et_plan_name)).setText(name);
        activity.findViewById(R.id.done).performClick();
        waitUntil("plan listed", () -> planRow(activity, name) != null);
    }

    /** The plan's row in the study plans list, when the list shows it. */
    static View planRow(MainActivity4 activity, String name) {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.my_account_details_recycler_view);
        if (list == null || !list.isShown() || !shown(activity, R.id.add_study_plan)) {
            return null;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView planName = list.getChildAt(i).findViewById(R.id.tv_plan_name);
            if (planName != null && planName.isShown() && name.contentEquals(planName.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a plan's row in the study plans list: the form opens to edit it. */
    static void openPlanForEdit(MainActivity4 activity, String name) {
        waitUntil("plan listed", () -> planRow(activity, name) != null);
        planRow(activity, name).findViewById(R.id.llMovableStudyPlan).performClick();
        waitUntil("edit form shown", () -> shown(activity, R.id.done) && StudyPlansController.getInstance().isShowForEdit());
    }

    static void step(MainActivity4 activity, int rowId, int shownId) {
        activity.findViewById(rowId).performClick();
        waitUntil("step shown", () -> shown(activity, shownId));
    }

    static void back(MainActivity4 activity) {
        activity.findViewById(R.id.study_plans_back_button).performClick();
        idle(5);
    }

    static void checkOnly(MainActivity4 activity, int... ids) {
        for (int id : new int[] {R.id.cb_sunday, R.id.cb_monday, R.id.cb_tuesday, R.id.cb_wednesday,
                R.id.cb_thursday, R.id.cb_friday, R.id.cb_saturday}) {
            boolean on = false;
            for (int wanted : ids) {
                on |= wanted == id;
            }
            ((CheckBox) activity.findViewById(id)).setChecked(on);
        }
    }

    static boolean shown(MainActivity4 activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }

    static List<String> dialogTexts() {
        Dialog d = ShadowDialog.getLatestDialog();
        return Screen.visibleTexts(d.getWindow().getDecorView());
    }

    /** Taps the button of the latest dialog that reads this text (the app's MaterialDialogs have no fixed ids). */
    static void tapDialogButton(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        View button = Screen.findText(d.getWindow().getDecorView(), text);
        if (button == null) {
            throw new AssertionError("no \"" + text + "\" in dialog " + dialogTexts());
        }
        button.performClick();
        idle(3);
    }
}
