/*
 * Shows a list of Test items in a RecyclerView, one row each with a title, a question count and a
 * start button. The adapter keeps the caller's list, and updateAdapter refills that same list and
 * redraws every row. A tap on a row's button is passed on as the row's position to the
 * AdapterOnItemClicked callback that was given to the constructor.
 */
package fenritra.testmaker.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import fenritra.testmaker.R;

public class DataMergeAdapter extends RecyclerView.Adapter<DataMergeAdapter.ViewHolderData> {

    /**
     * This is the caller's own list object, not a copy, so updateAdapter changes the caller's list
     * too, and the list must accept clear and addAll.
     */
    private final List<Test> TestArraylist;
    private final Context context;

    private final AdapterOnItemClicked adapterOnItemClicked;

    public DataMergeAdapter(final List<Test> TestArraylist, AdapterOnItemClicked adapterOnItemClicked, Context context) {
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

        holder.setData(TestArraylist.get(position));

    }

    @NonNull
    @Override
    public ViewHolderData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.example_test_merge_item, parent, false);

        return new ViewHolderData(view,adapterOnItemClicked);

    }

    public void updateAdapter(List<Test> testList){

        // Clearing first and then adding means that passing the stored list itself as testList
        // would leave the list empty.
        TestArraylist.clear();
        TestArraylist.addAll(testList);
        // No finer change information is given, so every visible row is bound again.
        notifyDataSetChanged();
    }

    public class ViewHolderData extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView tvNumberOfQuestions;
        final TextView tvTitleTest;

        final Button bStartTest;

        private final AdapterOnItemClicked adapterOnItemClicked;

        public ViewHolderData(@NonNull View itemView, final AdapterOnItemClicked adapterOnItemClicked) {
            super(itemView);

            tvNumberOfQuestions = itemView.findViewById(R.id.tvquestioncuantity);
            tvTitleTest = itemView.findViewById(R.id.tvTitleName);
            bStartTest = itemView.findViewById(R.id.start_test);

            this.adapterOnItemClicked = adapterOnItemClicked;

            // Only the button gets the listener, so a tap elsewhere in the row does nothing here.
            bStartTest.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a row is being removed or
            // laid out, and the callback gets that value unchanged.
            adapterOnItemClicked.onAdapterItemClicked(getBindingAdapterPosition());
        }

        public void setData(final Test test) {

            // The count is joined onto the resource text rather than passed as a format argument,
            // so a count of 12 shows as the resource text followed directly by 12.
            @SuppressLint("StringFormatInvalid") final String numberOfQuestions = context.getString(R.string.number_of_questions) + test.getNumberofquestions();

            tvTitleTest.setText(test.getTitle());
            tvNumberOfQuestions.setText(numberOfQuestions);

        }
    }

    public interface AdapterOnItemClicked {
        void onAdapterItemClicked(int adapterPosition);
    }
}
