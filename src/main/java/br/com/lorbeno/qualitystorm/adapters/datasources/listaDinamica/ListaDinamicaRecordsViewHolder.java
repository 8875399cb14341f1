/*
 * Renders one record of a dynamic list (a map of field name to value) as label/value rows and lets
 * the user start an execution for it. onBindViewHolder stores the row, then in a posted task
 * rebuilds the rows from the fields the logged user's group may see, using createLabelTextView and
 * createValueTextView for each pair. The execute button goes through tryExecuteRow, and a process
 * picker when there are several processes, to callActivityIndividualizador, which reads the
 * individualizador and agregador values from the stored row. That makes the row field shared state
 * that a bind must set before the button is clicked. Values that get truncated open ActivityTexto
 * with the full text.
 */
package br.com.lorbeno.qualitystorm.adapters.datasources.listaDinamica;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityTexto;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ListaDinamicaRecordsViewHolder extends SimpleViewHolder<HashMap<String, Object>> {

    public static final int LAYOUT_MODEL = R.layout.row_search_result;

    //region variable declaration
    private HashMap<String, Object> row;

    /**
     * List definition shared by every row; it supplies the visible fields, the execution flag and
     * the processes. When it is null, binding stops right after storing the row.
     */
    private ListaDinamica listaDinamica;

    /**
     * Set by the caller; when false the execute button stays hidden whatever the list's execution
     * flag says.
     */
    private boolean allowExecution;

    public TextView title;
    public LinearLayout lnRowsLayout;
    public MaterialButton btExecute;
    public RelativeLayout mLnLayout;
    //endregion

    public ListaDinamicaRecordsViewHolder(View view, ListaDinamica listaDinamica, boolean allowExecution) {
        super(view);

        initComponents(view);

        this.listaDinamica = listaDinamica;
        this.allowExecution = allowExecution;
    }

    private void initComponents(View view) {
        title = view.findViewById(R.id.title);
        lnRowsLayout = view.findViewById(R.id.lnl_rows_layout);
        btExecute = view.findViewById(R.id.bt_executar);
        mLnLayout = view.findViewById(R.id.ln_layout);

        // The click uses the row stored by the latest bind, not anything fixed at construction
        // time.
        btExecute.setOnClickListener(v -> tryExecuteRow());
    }

    @Override
    public void onBindViewHolder(HashMap<String, Object> row, final int position, final ViewItemClickListener listener) {
        // Stored before the null check so getData and the execute path see the current row even
        // when nothing is drawn.
        this.row = row;

        if (listaDinamica == null) return;

        // The rebuild is posted to the current thread's looper, so it runs after this bind
        // returns. The lambda uses the row parameter, so a later bind does not change what this
        // task draws.
        new Handler().post(() -> {
            // Views are recycled, so rows added for a previous record must be cleared first.
            lnRowsLayout.removeAllViews();
            if (allowExecution && row != null) {
                btExecute.setVisibility(listaDinamica.isExecucao() ? View.VISIBLE : View.GONE);
            } else {
                btExecute.setVisibility(View.GONE);
            }
            // A null row clears the click target so a recycled view cannot open the previous
            // record.
            if (row == null) {
                mLnLayout.setOnClickListener(null);
                return;
            }

            // Fields appear in the order allowedRawFields returns them for the logged user's
            // group. Fields missing from the row are skipped entirely, while a present key with a
            // null value shows an empty string.
            listaDinamica.allowedRawFields(UserSession.getLoggedUser().getGrupoId()).forEach(f -> {
                if (row.containsKey(f.field)) {
                    // The raw field name is the fallback when the label is null or empty.
                    String fieldLabel = f.field;
                    if (!TextUtils.isEmpty(f.label)) {
                        fieldLabel = f.label;
                    }

                    String value = "";
                    if (row.containsKey(f.field)) {
                        Object valueObj = row.get(f.field);
                        if (valueObj != null) {
                            value = valueObj.toString();
                        }
                    }

                    LinearLayout line = new LinearLayout(getContext());
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.addView(createLabelTextView(fieldLabel, true));
                    // The label, not the raw field name, is passed on, so the full-text screen is
                    // titled with what the user saw.
                    line.addView(createValueTextView(fieldLabel, value, false));
                    lnRowsLayout.addView(line);
                }
            });

            // The position is captured at bind time and reported with the row on click.
            mLnLayout.setOnClickListener(view -> {
                if (listener != null) listener.onItemClick(view, row, position, 0);
            });
        });
    }

    @Override
    public HashMap<String, Object> getData() {
        return this.row;
    }

    /**
     * Builds the bold, upper-cased label chip. The only caller passes true, so labels always get
     * the grey rounded background.
     */
    private TextView createLabelTextView(String value, boolean hasBackground) {
        final int padding = 5;
        final int margin = 15;
        final float radius = 15;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, margin, 10);
        final TextView textView = new TextView(getContext());
        textView.setText(value.toUpperCase());
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setLayoutParams(params);
        textView.setPadding(padding, padding, padding, padding);

        if (hasBackground) {
            ShapeAppearanceModel shapeAppearanceModel =
                    new ShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED, radius)
                            .build();

            MaterialShapeDrawable backgroundNacionalidade = new MaterialShapeDrawable(shapeAppearanceModel);
            backgroundNacionalidade.setFillColor(ContextCompat.getColorStateList(getContext(), R.color.grey_200));
            backgroundNacionalidade.setStroke(2.0f, ContextCompat.getColor(getContext(), R.color.grey_200));

            ViewCompat.setBackground(textView, backgroundNacionalidade);
        }

        return textView;
    }

    /**
     * Builds the value cell. hasBackground is forced to true for long values, so a long value is
     * always highlighted even when the caller asked for no background.
     */
    private TextView createValueTextView(String fieldTitle, String value, boolean hasBackground) {
        String auxValue = value;
        boolean isSpecial = false;

        // Long values are truncated, highlighted and open the full text on click
        if (value.length() > 50) {
            // Example: a 60-character value shows its first 50 characters plus "...", 53 in all. A
            // value of exactly 50 characters is shown whole and stays plain.
            auxValue = value.substring(0, 50) + "...";
            isSpecial = true;
            hasBackground = true;
        }

        final int padding = 5;
        final int margin = 15;
        final float radius = 15;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, margin, 10);
        final TextView textView = new TextView(getContext());
        textView.setText(auxValue);
        textView.setLayoutParams(params);
        textView.setPadding(padding, padding, padding, padding);

        if (hasBackground) {
            ShapeAppearanceModel shapeAppearanceModel =
                    new ShapeAppearanceModel()
                            .toBuilder()
                            .setAllCorners(CornerFamily.ROUNDED, radius)
                            .build();

            MaterialShapeDrawable backgroundNacionalidade = new MaterialShapeDrawable(shapeAppearanceModel);
            // Yellow marks a truncated, clickable value; grey is used for ordinary values that
            // have a background.
            backgroundNacionalidade.setFillColor(ContextCompat.getColorStateList(getContext(), isSpecial ? R.color.yellow_50 : R.color.grey_200));
            backgroundNacionalidade.setStroke(2.0f, ContextCompat.getColor(getContext(), isSpecial ? R.color.yellow_50 : R.color.grey_200));

            ViewCompat.setBackground(textView, backgroundNacionalidade);
        }

        if (isSpecial) {
            textView.setClickable(true);
            // The untruncated value is passed rather than auxValue, so the text screen shows
            // everything.
            textView.setOnClickListener(view -> callActivityTexto(fieldTitle, value));
        } else {
            textView.setOnClickListener(null);
            textView.setClickable(false);
        }

        return textView;
    }

    //region Executar
    private void tryExecuteRow() {
        // Branches on the number of processes: none shows an error dialog, several open a picker,
        // and exactly one goes straight to the individualizador screen.
        List<Linha> processos = listaDinamica.execution();

        if (processos.isEmpty()) {
            String msg = LabelHelper.getLabel(getContext().getString(R.string.lista_dinamica_records_view_holder_no_process_message_error));
            MessageHelper.okDialog(getContext(), null, msg);
            return;
        }

        if (processos.size() > 1) {
            showProcessSelector(processos);
            return;
        }

        callActivityIndividualizador(processos.get(0));
    }

    private void showProcessSelector(List<Linha> processos) {
        String title = LabelHelper.getLabel(getContext().getString(R.string.lista_dinamica_records_view_holder_process_selector_title));


        // Cancelling the picker does nothing and leaves the user on the list.
        MessageHelper.listDialog(getContext(), title, processos, new MessageHelper.ListDialogListener<Linha>() {
            @Override
            public void onItemSelected(Linha item) {
                callActivityIndividualizador(item);
            }

            @Override
            public void cancel() {
            }
        }).show();
    }

    private void callActivityIndividualizador(Linha processo) {
        // AtomicReference acts as a mutable holder that the ifPresent lambdas can write into,
        // because locals captured by lambdas must be effectively final.
        AtomicReference<String> produto = new AtomicReference<>();
        AtomicReference<String> lote = new AtomicReference<>();

        // An empty optional or a null value leaves produto null, which later blocks navigation.
        listaDinamica.getRawFieldIndividualizador().ifPresent(rawFieldIndividualizador -> {
            String key = rawFieldIndividualizador.getField();
            if (row.get(key) != null) {
                produto.set(row.get(key).toString());
            }
        });

        // The agregador value is optional; when it is absent, a null lote extra is sent.
        listaDinamica.getRawFieldAgregador().ifPresent(rawFieldIndividualizador -> {
            String key = rawFieldIndividualizador.getField();
            if (row.get(key) != null) {
                lote.set(row.get(key).toString());
            }
        });

        // Only the individualizador value decides whether navigation happens. Without it the user
        // gets the no-exec-fields message instead.
        if (produto.get() != null) {
            Intent intent = new Intent(getContext(), ActivityIndividualizador.class);
            intent.putExtra("individualizador.produto", produto.get());
            intent.putExtra("individualizador.lote", lote.get());
            // The chosen process is passed by id, and the screen is opened with test creation
            // enabled and in read-only mode.
            intent.putExtra("individualizador.linhaParent", processo.getId());
            intent.putExtra("individualizador.create_teste_enabled", true);
            intent.putExtra("individualizador.somente_leitura", true);
            ((Activity) getContext()).startActivity(intent);
        } else {
            String msg = LabelHelper.getLabel(getContext().getString(R.string.lista_dinamica_records_view_holder_no_exec_fields_message_error));

            MessageHelper.okDialog(getContext(), null, msg);
        }
    }
    //endregion

    private void callActivityTexto(String title, String text) {
        // Guard against null text; the only caller passes the non-null value built in
        // onBindViewHolder.
        if (text == null) return;

        Intent intent = new Intent(getContext(), ActivityTexto.class);
        intent.putExtra(ActivityTexto.EXTRA_TITLE, title);
        intent.putExtra(ActivityTexto.EXTRA_TEXT, text);
        ((Activity)getContext()).startActivity(intent);
    }
}
