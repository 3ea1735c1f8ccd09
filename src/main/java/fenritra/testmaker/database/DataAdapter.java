/*
 * Shows each Test from a held list as an example_test_item row with its title, question count and
 * last result. Taps on the row's five buttons are forwarded to an AdapterOnItemClicked as adapter
 * positions. onCreateViewHolder inflates a row and wires its listeners once, and onBindViewHolder
 * fills it from the list entry at that position. updateAdapter replaces the list contents in place
 * and redraws every row. ViewHolderData reads the adapter's context, which is why it is an inner,
 * non-static class.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import fenritra.testmaker.R;

public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolderData> {

    /**
     * Held by reference and changed in place by updateAdapter, so the list passed in must be
     * mutable and the caller sees the same contents.
     */
    private final List<Test> TestArraylist;
    private final Context context;
    private final AdapterOnItemClicked adapterOnItemClicked;

    /**
     * The context is used for string and drawable lookups in setData; the listener is handed to
     * every holder.
     */
    public DataAdapter(List<Test> TestArraylist, AdapterOnItemClicked adapterOnItemClicked, Context context) {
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
        // Passing parent with attachToRoot false gives the row its layout params but leaves
        // attaching to RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.example_test_item, parent, false);
        return new ViewHolderData(view, adapterOnItemClicked);

    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateAdapter(List<Test> TestList) {
        // The held list is cleared before copying, so passing that same list in would leave it
        // empty. notifyDataSetChanged then rebinds every row, since no finer change is reported.
        this.TestArraylist.clear();
        this.TestArraylist.addAll(TestList);
        notifyDataSetChanged();
    }

    /**
     * Each method gets the position the holder has at tap time, not at bind time, so a row moved
     * since binding reports its current index.
     */
    public interface AdapterOnItemClicked {
        void onAdapterItemClicked(int adapterPosition);

        void share(int adapterPosition);

        void edit(int adapterPosition);

        void delete(int adapterPosition);

        void lock(int adapterPosition);
    }

    public class ViewHolderData extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView tvNumberOfQuestions;
        final TextView tvTitleTest;
        final TextView tvResult;
        final MaterialButton imEdit;
        final MaterialButton share_button;
        final MaterialButton imTrash;
        final MaterialButton imLock;
        final Button bStartTest;
        private final AdapterOnItemClicked adapterOnItemClicked;

        public ViewHolderData(View itemView, final AdapterOnItemClicked adapterOnItemClicked) {
            super(itemView);
            tvNumberOfQuestions = itemView.findViewById(R.id.tvquestioncuantity);
            tvTitleTest = itemView.findViewById(R.id.tvTitleName);
            bStartTest = itemView.findViewById(R.id.start_test);
            share_button = itemView.findViewById(R.id.share_button);
            imEdit = itemView.findViewById(R.id.imEdit);
            imTrash = itemView.findViewById(R.id.imTrash);
            imLock = itemView.findViewById(R.id.imLock);
            tvResult = itemView.findViewById(R.id.tvResult);

            this.adapterOnItemClicked = adapterOnItemClicked;
            // The start button goes to the holder's own onClick, which calls onAdapterItemClicked;
            // each of the other four buttons calls its own method.
            bStartTest.setOnClickListener(this);
            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adapterOnItemClicked.share(getAdapterPosition());
                }

            });
            imEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

        @Override
        public void onClick(View view) {
            adapterOnItemClicked.onAdapterItemClicked(getAdapterPosition());
        }

        public void setData(Test test) {
            // Each label is the localized prefix followed directly by the value. For example, a
            // prefix P and 12 questions give P12, and a null result prints as null.
            String numberofquestions = context.getString(R.string.number_of_questions) + test.getNumberofquestions();
            String result = context.getString(R.string.last_result) + test.getResult();
            tvTitleTest.setText(test.getTitle());
            tvResult.setText(result);
            tvNumberOfQuestions.setText(numberofquestions);
            // A password of exactly one space means none: the open-lock icon shows and edit stays
            // visible. Any other value shows the locked icon and hides edit. Both branches set
            // visibility because a recycled holder keeps the previous row's state.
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
