/*
 * Shows one tip or question: the question text in a TextView, the HTML answer in a WebView, and a
 * close button that hands the fragment back to its factory. The question id comes from the
 * fragment arguments under QUESTION_ID, which TipsAndQuestionsFragmentFactory sets. Links tapped
 * in the answer are never followed inside the WebView; they are sent out as an external view
 * intent instead.
 */
package com.torvotro.bookshelf.documents.tips;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torvotro.bookshelf.datamodel.DBTipsAndQuestions;
import com.belvinix.bookshelf.R;
import com.belvinix.bookshelf.v4.MainActivity4;

public class TipsAndQuestionsFragment extends Fragment implements OnClickListener {
    public static final String QUESTION_ID = "questionId";
    
    @Override
    public View onCreateView(LayoutInflater lif, ViewGroup vg, Bundle bundle) {

        View myView = lif.inflate(R.layout.v4_tips_and_questions, vg, false);
        
        Bundle receivedBundle = getArguments();
        // Requires arguments; the factory sets them before showing the fragment. A missing key
        // reads as 0.
        int questionId = receivedBundle.getInt(QUESTION_ID);
        DBTipsAndQuestions question = DBTipsAndQuestions.findQuestionById(questionId);
        // If no question matches the id, the text and web views stay unfilled and only the close
        // button is wired.
        if(question != null) {
            TextView questionText = (TextView)myView.findViewById(R.id.tips_and_questions_question_text);
            questionText.setText(question.getQuestion());
            
            WebView answerText = (WebView)myView.findViewById(R.id.tips_and_questions_web_view);
            answerText.setWebViewClient(new TipsViewClient());
            answerText.setWebChromeClient(new WebChromeClient());
            answerText.getSettings();
            answerText.getSettings().setJavaScriptEnabled(true);
            answerText.getSettings().setUseWideViewPort(false);
            // The answer string is rendered directly as UTF-8 HTML, with no base URL and no
            // history URL.
            answerText.loadDataWithBaseURL(null, question.getAnswer(), "text/html", "utf-8", null);
            
        }
        
        myView.findViewById(R.id.tips_and_questions_close_button).setOnClickListener(this);
        
        return myView;
    }
    
    @Override
    public void onClick(View v) {
        // Only the close button is routed here; clicks from any other id are ignored.
        switch(v.getId()) {
        case R.id.tips_and_questions_close_button:
            onCloseButtonPressed();
            break;
        }        
    }
    
    public void onCloseButtonPressed() {
        // The cast requires the host activity to be a MainActivity4.
        TipsAndQuestionsFragmentFactory.closeTipsAndQuestionsFragment((MainActivity4)getActivity(), this);
    }
    
    /**
     * Sends every navigation from the answer out of the WebView instead of loading it in place.
     */
    private class TipsViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                // ACTION_VIEW on the raw URL lets whatever installed app handles it open the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch(Exception e) {
                // If that intent cannot be started, the code falls back to pulling an embedded
                // http link out of the URL.
                e.printStackTrace();
                String newUrl = null;
                if(url.length() > 4) {
                    // Only extract the embedded http link when both markers are present
                    int start = url.indexOf("http");
                    int end = url.indexOf("&");
                    if(start >= 0 && end > start) {
                        // Example: for "go?u=httpX&k=1" the substring runs from "http" up to the
                        // first "&", giving "httpX".
                        newUrl = url.substring(start, end);
                    }
                }
                // A missing or blank extraction opens nothing, and the error is only printed.
                if(newUrl != null && !newUrl.trim().equals("")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                    startActivity(browserIntent);
                }
            }
            // Returning true on every path stops the WebView from loading the URL itself.
            return true;
        }
    }
}
