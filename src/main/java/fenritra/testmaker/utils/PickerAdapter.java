/*
 * Shows a list of NumberOfQuestions entries as RecyclerView rows, each with its number, an arrow
 * marking the selected entry and a background chosen by its answer state. The adapter keeps the
 * caller's list without copying it, so the caller changes the entries and must notify the adapter
 * to redraw. Every holder shares the one callback given to the constructor, and a tap on any row
 * passes that row's adapter position to it.
 */
package fenritra.testmaker.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import fenritra.testmaker.R;

public class PickerAdapter extends RecyclerView.Adapter<PickerAdapter.ViewHolderData>{



    private final List<NumberOfQuestions> QuestionArraylist;
    private final AdapterOnItemClicked adapterOnItemClicked;

    public interface AdapterOnItemClicked{
        void onAdapterItemClicked(int pos);
    }

    public PickerAdapter(List<NumberOfQuestions> list, AdapterOnItemClicked OnItemClicked){
        QuestionArraylist = list;
        adapterOnItemClicked = OnItemClicked;

    }

    @Override
    public int getItemCount() {
        return QuestionArraylist.size();
    }
    @Override
    public void onBindViewHolder(final ViewHolderData holder, final int position) {
        holder.setData(QuestionArraylist.get(position));
    }
    @NonNull
    @Override
    public ViewHolderData onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.picker_example_item, parent, false);
        return new ViewHolderData(view, adapterOnItemClicked);
    }

    public static class ViewHolderData extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView tvNumberOfQuestion;
        final ImageView arrowDown;
        final ConstraintLayout cardbackground;
        private final AdapterOnItemClicked adapterOnItemClicked;
        public ViewHolderData(@NonNull View itemView, AdapterOnItemClicked adapterOnItemClicked ) {
            super(itemView);
            this.arrowDown = itemView.findViewById(R.id.pickerArrow);
            this.cardbackground = itemView.findViewById(R.id.cardbackground);
            this.tvNumberOfQuestion = itemView.findViewById(R.id.tvNumberOfQuestion);
            this.adapterOnItemClicked = adapterOnItemClicked;
            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // Passes the holder's current position, which RecyclerView reports as NO_POSITION (-1)
            // while the item is being removed or its layout is pending, so the callback must allow
            // for that value.
            adapterOnItemClicked.onAdapterItemClicked(getAdapterPosition());
        }
        public void setData(NumberOfQuestions object) {
            tvNumberOfQuestion.setText(object.getNumber());
            if (object.isSelected()) {
                arrowDown.setVisibility(View.VISIBLE);
            } else{
                // INVISIBLE rather than GONE keeps the arrow's space, so rows don't shift when the
                // selection moves.
                arrowDown.setVisibility(View.INVISIBLE);
            }
            // 0 restores the plain background, 1 marks a bad result and 2 a great one; any other
            // value leaves whatever background the recycled row last had.
            if (object.getIsRightAnswered()==1){
                cardbackground.setBackgroundResource(R.drawable.picker_bad_result);
            } else if(object.getIsRightAnswered()==2){
                cardbackground.setBackgroundResource(R.drawable.picker_great_result);
            } else if(object.getIsRightAnswered()==0){
                cardbackground.setBackgroundResource(R.drawable.picker_item_background);
            }
        }
    }
}
