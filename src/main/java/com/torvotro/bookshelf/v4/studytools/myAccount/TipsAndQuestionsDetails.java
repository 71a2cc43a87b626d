/*
 * Supplies a my-account details page that shows question-and-answer pairs in a recycler view, from
 * a list handed in at construction. Each row shows the question as plain text and the answer
 * converted from HTML. Tapping a row posts an event carrying the question id and logs an analytics
 * event with the entry id and question text. The page has no web content and no extra controls,
 * and it does not subscribe to events.
 */
package com.torvotro.bookshelf.v4.studytools.myAccount;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvotro.bookshelf.datamodel.DBTipsAndQuestions;
import com.torvotro.bookshelf.events.v4.EvtOpenTipsAndQuestions;
import com.torvotro.bookshelf.utils.AnalyticsAgentDbWrapper;
import com.torvotro.bookshelf.utils.Utils;
import com.belvinix.bookshelf.R;

import de.greenrobot.event.EventBus;

import java.util.List;

class TipsAndQuestionsDetails extends BaseMyAccountDetails {
    private final TipsAndQuestionsAdapter adapter;
    /**
     * The constructor keeps the caller's list reference, and the adapter reads it directly for
     * both the size and the rows.
     */
    private List<DBTipsAndQuestions> tipsAndQuestions;

    TipsAndQuestionsDetails(final ProvideContextInterface pci, List<DBTipsAndQuestions> tipsAndQuestions) {
        super(pci);
        this.tipsAndQuestions = tipsAndQuestions;
        this.adapter = new TipsAndQuestionsAdapter();
    }

    @Override
    public int getTitleResId() {
        return R.string.v4_tips_commonb_question_text;
    }

    @Override
    public String getWebViewContent() {
        // Returns null because this page is shown as a recycler view and not as web content.
        return null;
    }

    @Override
    public RecyclerView.Adapter getAdapter() {
        return this.adapter;
    }

    @Override
    public MyAccountDetailsView getViewType() {
        return MyAccountDetailsView.RECYCLER_VIEW;
    }

    @Override
    public void initControlsForView(final View root, final View actionButton, final ImageView upDownControl) {
    }

    @Override
    public boolean shouldRegisterForEvents() {
        // Returns false because nothing here handles events; the list only changes through the
        // reference that was passed in.
        return false;
    }

    private class TipsAndQuestionsAdapter extends RecyclerView.Adapter<TipsAndQuestionsAdapter
            .TipsAndQuestionsViewHolder> {
        @Override
        public TipsAndQuestionsViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View view = inflater.inflate(R.layout.v4_tips_and_questions_list_item, parent, false);
            return new TipsAndQuestionsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TipsAndQuestionsViewHolder holder, final int position) {
            // The position indexes the same list whose size getItemCount reports.
            final DBTipsAndQuestions tip = tipsAndQuestions.get(position);
            holder.question.setText(tip.getQuestion());
            holder.answer.setText(Utils.fromHtml(tip.getAnswer()));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The open event uses the question id, while the analytics call just below
                    // logs the entry's own id, so the two identifiers differ.
                    EventBus.getDefault().post(new EvtOpenTipsAndQuestions(tip.getQuestionId()));
                    AnalyticsAgentDbWrapper.logANALYTICS_EVENT_QAITEMSELECTED(tip.getId(), tip.getQuestion());
                }
            });

            // Screen readers hear the question in quotes followed by the localized tap hint, for
            // example "What is a study plan?". and then the hint text.
            holder.itemView.setContentDescription(new StringBuilder()
                    .append("\"")
                    .append(tip.getQuestion())
                    .append("\". ")
                    .append(holder.itemView.getContext().getString(R.string.content_description_tap_to_open)));
        }

        @Override
        public int getItemCount() {
            return tipsAndQuestions.size();
        }

        class TipsAndQuestionsViewHolder extends RecyclerView.ViewHolder {
            private final View itemView;
            private final TextView question;
            private final TextView answer;

            /**
             * Looks up both text views once per holder, so binding only sets their text.
             */
            TipsAndQuestionsViewHolder(final View itemView) {
                super(itemView);
                this.itemView = itemView;
                question = (TextView) itemView.findViewById(R.id.question_text);
                answer = (TextView) itemView.findViewById(R.id.answer_text);
            }
        }
    }

}
