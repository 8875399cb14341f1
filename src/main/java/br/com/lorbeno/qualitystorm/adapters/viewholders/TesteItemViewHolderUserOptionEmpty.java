/*
 * A placeholder option for items that take no user input. It holds no views, reports -1 as its
 * input type and null as its value, and its setters and lifecycle hooks have empty bodies, so the
 * shared view-holder code can drive it through the same calls as other options without effect.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class TesteItemViewHolderUserOptionEmpty extends TesteItemViewHolderUserOption {
    public TesteItemViewHolderUserOptionEmpty(Fragment fragment, @NonNull TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        initComponents();
    }

    @Override
    public int getInputType() {
        return -1;
    }

    @Override
    protected Object getValue() {
        return null;
    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    protected void updateResultLock() {

    }

    @Override
    public void setReadonly(boolean readonly) {

    }

    @Override
    protected void initComponents() {

    }

    @Override
    public int getToastyTextType() {
        return 0;
    }
}
