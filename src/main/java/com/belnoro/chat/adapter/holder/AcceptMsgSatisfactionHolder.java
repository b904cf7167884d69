/*
 * Binds a satisfaction-rating chat item made of three radio buttons, a submit button and a
 * selection check box. A label of the form "already_<n>" marks a rating that was already given, so
 * setData shows that choice and locks the form. Any other label resets the form and lets the user
 * pick. Submitting reports the chosen value through the item listener and writes the matching
 * "already_" label back onto the message, so a later rebind of the same message shows it locked.
 */
package com.belnoro.chat.adapter.holder;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belnoro.chat.R;
import com.belnoro.chat.imageloadtask.ImageLoadManager;
import com.belnoro.chat.listener.IViewHolder;
import com.belnoro.chat.listener.OnItemClickListener;
import com.belnoro.sdk.entiy.ChatMessage;

public class AcceptMsgSatisfactionHolder extends RecyclerView.ViewHolder implements IViewHolder {
    private Button submitButton;
    private final RadioButton yawpRadio;
    private final RadioButton geneRadio;
    private final RadioButton satisfRadio;
    private View rootView;
    private CheckBox checkBox;
    public AcceptMsgSatisfactionHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.chat_item_check);
        rootView = itemView.findViewById(R.id.chat_item_rootview);
        submitButton = itemView.findViewById(R.id.eval_submit_btn);
        yawpRadio = itemView.findViewById(R.id.eval_yawp_rb);
        geneRadio = itemView.findViewById(R.id.eval_gene_rb);
        satisfRadio = itemView.findViewById(R.id.eval_satisf_rb);
    }

    @Override
    public void setData(Context context, final ChatMessage message, final int position, final OnItemClickListener listener, ImageLoadManager imageLoadManager) {
        // Check box visibility follows the message's check mode and its tick follows isDelete, so
        // a recycled holder never keeps the previous message's tick.
        if (message.isCheck()){
            checkBox.setVisibility(View.VISIBLE);
        }else {
            checkBox.setVisibility(View.GONE);
        }
        if (message.isDelete){
            checkBox.setChecked(true);
        }else {
            checkBox.setChecked(false);
        }

        final String label = message.getLabel();
        if (label != null && label.startsWith("already_")){
            // Example: label "already_1" splits into ["already", "1"], so geneRadio is checked,
            // all three radios are disabled and the submit button is hidden.
            int verdict = Integer.parseInt(label.split("_")[1]);
            if (verdict == 0) satisfRadio.setChecked(true);
            if (verdict == 1) geneRadio.setChecked(true);
            if (verdict == 2) yawpRadio.setChecked(true);
            yawpRadio.setEnabled(false);
            satisfRadio.setEnabled(false);
            geneRadio.setEnabled(false);
            submitButton.setVisibility(View.GONE);
        }else {
            // An unrated message starts with satisfRadio preselected, which is also the value 0
            // that submit falls back to.
            satisfRadio.setChecked(true);
            yawpRadio.setEnabled(true);
            satisfRadio.setEnabled(true);
            geneRadio.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener !=null){
                    listener.onSelect(message,checkBox.isChecked(),position);
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later checks override earlier ones, so the value comes from whichever checked
                // radio is tested last; with none checked it stays 0.
                int verdict = 0;
                if (geneRadio.isChecked()) verdict = 1;
                if (satisfRadio.isChecked()) verdict = 0;
                if (yawpRadio.isChecked()) verdict = 2;
                // The form locks and the label is rewritten only when a listener exists to receive
                // the rating; without one the click changes nothing.
                if (listener != null){
                    listener.onSubmitSatisfaction(message,verdict,position);
                    yawpRadio.setEnabled(false);
                    satisfRadio.setEnabled(false);
                    geneRadio.setEnabled(false);
                    message.setLabel("already_"+verdict);
                    v.setVisibility(View.GONE);
                }
            }
        });
    }
}
