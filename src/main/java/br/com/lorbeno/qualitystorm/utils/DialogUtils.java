/*
 * Builds a non-cancelable Material multi-choice dialog from a ListItemOption, taking labels from
 * each item's text, in list order, and starting with every box unchecked.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

public class DialogUtils {

    /**
     * Both buttons share onClickListener, so it must tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Since setCancelable(false) ignores back presses and
     * outside touches, callers rely on the buttons to close the dialog.
     */
    public static AlertDialog createMultiChoiceDialog(Context context, ListItemOption itemOption, String title,
                                          String positiveText, String negativeText,
                                          DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener,
                                          DialogInterface.OnClickListener onClickListener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setPositiveButton(positiveText, onClickListener)
                .setNegativeButton(negativeText, onClickListener)
                .setMultiChoiceItems(itemOption.getLabels(), itemOption.getChecked(), onMultiChoiceClickListener)
                .setCancelable(false);

        return builder.create();
    }

    @Data
    public static class ItemOption {
        private Object data;
        private String text;
        private boolean selected;

        public ItemOption(Object data, String text, boolean selected) {
            this.data = data;
            this.text = text;
            this.selected = selected;
        }
    }

    @Data
    public static class ListItemOption {
        private List<ItemOption> itemOptionList;

        public ListItemOption() {
            itemOptionList = new LinkedList<>();
        }

        /**
         * Appends to the existing list rather than replacing it: each element becomes an
         * unselected item labeled by its toString(), so a null element throws
         * NullPointerException.
         */
        public static void fill(ListItemOption option, List data) {
            data.stream().forEach(o -> {
                option.getItemOptionList().add(new ItemOption(o, o.toString(), false));
            });
        }

        /**
         * Labels keep list order, so index i reported by the dialog's callbacks maps to
         * itemOptionList.get(i).
         */
        public String[] getLabels() {
            return itemOptionList.stream().map(o -> o.getText()).collect(Collectors.toList()).toArray(new String[]{});
        }

        /**
         * Returns a fresh all-false array of the same length, so each item shows unchecked
         * whatever its selected value is.
         */
        public boolean[] getChecked() {
            return new boolean[itemOptionList.size()];
        }
    }
}
