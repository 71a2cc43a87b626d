package com.torvotro.bookshelf.v4.studytools.quotes;

import static com.torvotro.bookshelf.v4.studytools.myAccount.AppScreens.*;

import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;
import com.torvotro.bookshelf.datamodel.DBQuote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1400dp-port")
public class ExploreTmpTest {
    @Test
    public void explore() throws Exception {
        MainActivity4 a = start();
        idle(30);
        System.out.println("QCOUNT " + DBQuote.findQuotesCount());
        a.findViewById(R.id.btnQuotes).performClick();
        idle(60);
        System.out.println("TEXTS " + texts(a));
        System.out.println("QCOUNT " + DBQuote.findQuotesCount());
    }
}
