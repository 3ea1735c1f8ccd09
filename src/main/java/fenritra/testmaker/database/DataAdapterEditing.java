/*
 * Lists Test entries as example_test_item_editing rows with title, question count and last result.
 * Each row offers only edit, delete and lock buttons, whose taps reach an AdapterOnItemClicked as
 * adapter positions. Rows get their listeners when created and are filled from the held list when
 * bound. updateAdapter swaps the list contents in place and redraws all rows. Unlike DataAdapter,
 * the row has no start button or row-level click handler.
 */
package fenritra.testmaker.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import fenritra.testmaker.R;

public class DataAdapterEditing extends RecyclerView.Adapter<DataAdapterEditing.ViewHolderData> {

    /**
     * Mutated in place by updateAdapter, so the list given to the constructor must accept clear
     * and addAll.
     */
    private final List<Test> TestArraylist;
    private final Context context;
    private final AdapterOnItemClicked adapterOnItemClicked;

    public DataAdapterEditing(List<Test> TestArraylist, AdapterOnItemClicked adapterOnItemClicked, Context context) {
        this.TestArraylist = TestArraylist;
        this.adapterOnItemClicked = adapterOnItemClicked;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return TestArraylist.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderData holder, int position) {
        Test test = TestArraylist.get(position);
        holder.setData(test);
    }

    @NonNull
    @Override
    public ViewHolderData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.example_test_item_editing, parent, false);
        return new ViewHolderData(view, adapterOnItemClicked);

    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateAdapter(List<Test> TestList) {
        // The held list is cleared first, so the new contents must come from a separate list;
        // every row is rebound afterwards.
        this.TestArraylist.clear();
        this.TestArraylist.addAll(TestList);
        notifyDataSetChanged();
    }

    public interface AdapterOnItemClicked {
        void edit(int adapterPosition);

        void delete(int adapterPosition);

        void lock(int adapterPosition);
    }

    public class ViewHolderData extends RecyclerView.ViewHolder {

        final TextView tvNumberOfQuestions;
        final TextView tvTitleTest;
        final TextView tvResult;
        final MaterialButton imEdit;
        final MaterialButton imTrash;
        final MaterialButton imLock;

        /**
         * The listener parameter is captured by the three anonymous handlers rather than kept in a
         * field of the holder.
         */
        public ViewHolderData(View itemView, final AdapterOnItemClicked adapterOnItemClicked) {
            super(itemView);

            imEdit = itemView.findViewById(R.id.imEdit);
            imTrash = itemView.findViewById(R.id.imTrash);
            imLock = itemView.findViewById(R.id.imLock);
            tvNumberOfQuestions = itemView.findViewById(R.id.tvquestioncuantity);
            tvTitleTest = itemView.findViewById(R.id.tvTitleName);
            tvResult = itemView.findViewById(R.id.tvResult);


            imEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is looked up when the button is tapped, so the callback gets
                    // the row's current index in the list.
                    adapterOnItemClicked.edit(getAdapterPosition());
                }

            });

            imTrash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapterOnItemClicked.delete(getAdapterPosition());
                }

            });
            imLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapterOnItemClicked.lock(getAdapterPosition());
                }

            });

        }

        public void setData(Test test) {
            // Each label is the localized prefix followed directly by the value. For example, a
            // prefix P and 7 questions give P7.
            String numberofquestions = context.getString(R.string.number_of_questions) + test.getNumberofquestions();
            String result = context.getString(R.string.last_result) + test.getResult();
            tvTitleTest.setText(test.getTitle());
            tvResult.setText(result);
            tvNumberOfQuestions.setText(numberofquestions);
            // A password of exactly one space counts as none and shows the open lock with edit
            // visible; any other value locks the row and hides edit. Both branches run so that
            // recycled holders are reset.
            if (!test.getPassword().equals(" ")) {
                imLock.setIcon((ContextCompat.getDrawable(context, R.drawable.ic_locked)));
                imEdit.setVisibility(View.GONE);
            } else {
                imLock.setIcon((ContextCompat.getDrawable(context, R.drawable.ic_lock_opened)));
                imEdit.setVisibility(View.VISIBLE);
            }

        }


    }
}
