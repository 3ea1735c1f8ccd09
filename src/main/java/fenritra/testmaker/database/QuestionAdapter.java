/*
 * Lists Question entries as example_question_item rows, each showing its one-based number and its
 * question text. An edit button and a delete button report adapter positions to
 * AdapterOnItemClicked. The row number reaches the holder through the counter field, which
 * onBindViewHolder sets just before calling setData. updateAdapter replaces the held list's
 * contents and rebinds every row.
 */
package fenritra.testmaker.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import fenritra.testmaker.R;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolderData> {
    /**
     * Shared by all holders and meaningful only during a bind. setData must run right after
     * onBindViewHolder sets it, or it shows another row's number.
     */
    private int counter;
    private final List<Question> questionsArrayList;
    private final Context context;
    private final AdapterOnItemClicked adapterOnItemClicked;

    public QuestionAdapter(List<Question> questionArrayList, AdapterOnItemClicked adapterOnItemClicked, Context context) {
        this.questionsArrayList = questionArrayList;
        this.adapterOnItemClicked = adapterOnItemClicked;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return questionsArrayList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderData holder, int position) {
        // Positions start at 0, so the row at position 2 is labeled 3.
        counter = position + 1;
        Question question = questionsArrayList.get(position);
        holder.setData(question);

    }

    @NonNull
    @Override
    public ViewHolderData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from((parent.getContext()))
                .inflate(R.layout.example_question_item, parent, false);
        return new ViewHolderData(view, adapterOnItemClicked);

    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateAdapter(List<Question> questionList) {
        // The held list is cleared before copying, so the new contents must come from a separate
        // list.
        this.questionsArrayList.clear();
        this.questionsArrayList.addAll(questionList);
        notifyDataSetChanged();
    }

    public interface AdapterOnItemClicked {
        void onAdapterItemClicked(int adapterPosition);

        void onDeleteItem(int adapterPosition);
    }

    public class ViewHolderData extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView tvTitleTest;
        final TextView tvQuestioncounter;
        final MaterialButton imEdit;
        final MaterialButton imTrash;
        private final AdapterOnItemClicked adapterOnItemClicked;

        public ViewHolderData(View itemView, final AdapterOnItemClicked adapterOnItemClicked) {
            super(itemView);
            imTrash = itemView.findViewById(R.id.trashMatbutton);
            imEdit = itemView.findViewById(R.id.editMatButton);
            tvTitleTest = itemView.findViewById(R.id.tvTitleName);
            tvQuestioncounter = itemView.findViewById(R.id.questioncounter);

            this.adapterOnItemClicked = adapterOnItemClicked;
            // The edit button reports through onAdapterItemClicked, while delete reports through
            // onDeleteItem.
            imEdit.setOnClickListener(this);
            imTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapterOnItemClicked.onDeleteItem(getAdapterPosition());
                }

            });

        }

        @Override
        public void onClick(View view) {
            adapterOnItemClicked.onAdapterItemClicked(getAdapterPosition());

        }


        public void setData(Question question) {
            // The number comes before the localized suffix, so a counter of 3 and a suffix S give
            // 3S.
            String numberofquestion = counter + context.getString(R.string.question);
            tvQuestioncounter.setText(numberofquestion);
            tvTitleTest.setText(question.getQuestion());

        }


    }


}
