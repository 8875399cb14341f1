/*
 * Base for the adapter row holders, built on the expandable-recyclerview ChildViewHolder. The
 * static helpers let an adapter create a holder from its class and read its layout from a public
 * static LAYOUT_MODEL field. Subclasses supply onBindViewHolder and getData, and share the view,
 * context, readonly flag and tag kept here.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.content.Context;
import android.view.View;

import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

abstract public class SimpleViewHolder<T> extends ChildViewHolder {

    /**
     * Event codes passed as the type argument of onItemClick for taps and checkbox changes.
     */
    static public final int EVENT_TYPE_ON_CLICK = 0;
    static public final int EVENT_TYPE_ON_CHECKED = 1;
    static public final int EVENT_TYPE_ON_UNCHECKED = 2;

    public interface ViewItemClickListener<T> {

        public void onItemClick(View view, T data, int position, int type);
    }

    /**
     * Needs a public constructor taking a View, such as FotoViewHolder(View). Any failure prints
     * the stack trace and returns null, so callers must check the result.
     */
    static public <T> T newInstance(Class<T> clazz, View v) {
        T res;
        try {
            Constructor c = clazz.getConstructor(View.class);
            res = (T) c.newInstance(v);
        } catch (Exception e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    /**
     * getField also finds inherited public fields, and getInt(null) reads the static value. A
     * class with no LAYOUT_MODEL, such as SimpleViewHolder itself, yields -1.
     */
    static public int getLayout(Class clazz) {
        int res;
        try {
            Field f = clazz.getField("LAYOUT_MODEL");
            res = f.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            res = -1;
        }
        return res;
    }


    protected View view;
    protected Context context;
    protected boolean readonly;
    protected Object tag;

    public View getView() {
        return this.view;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean b) {
        readonly = b;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object o) {
        tag = o;
    }

    abstract public void onBindViewHolder(T t, int position, ViewItemClickListener listener);

    /**
     * By default the text is ignored; ORMEntityMultipleViewHolder overrides this to show it.
     */
    public void onBindViewHolder(T t, int position, String text, ViewItemClickListener listener) {
        onBindViewHolder(t, position, listener);
    }

    abstract public T getData();

    protected SimpleViewHolder(View v) {
        super(v);
        view = v;
        // The context comes from the row view and is what subclasses use to resolve strings;
        // setContext can replace it.
        context = v.getContext();
    }

    protected SimpleViewHolder() {
        super(null);
    }
}
