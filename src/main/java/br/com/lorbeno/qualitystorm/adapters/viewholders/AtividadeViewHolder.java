/*
 * Fills one activity card from an Atividade and the data looked up around it: line and parent
 * lines, owner, last update, planned and spent time from the related test's time log, tags, dates,
 * observation and an execution status banner. onBindViewHolder stores the entity in mAtividade
 * first, because every private update method and the click lambda read it from there rather than
 * from a parameter. Most update methods reset their views to a default before filling them, so a
 * recycled row does not keep values from an earlier item. A tap cancels any notification tied to
 * the activity on a background thread and forwards the activity to the listener.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import com.hootsuite.nachos.NachoTextView;

import java.util.List;

public class AtividadeViewHolder extends SimpleViewHolder<Atividade> {

    public static final int LAYOUT_MODEL = R.layout.row_atividade;

    /**
     * Widgets
     */
    public TextView tvlinha;
    public TextView tvlinhaPai;
    public TextView tvNome;
    public TextView tvAtvId;
    public TextView tvAtvUserOwner;
    public TextView tvAtvAtualizacao;
    public TextView tvStatusExecucao;
    public TextView tvStatusDetalhes;
    public TextView tvDatahora;
    public TextView tvObservacao;
    public ImageView ivTempoPausado;
    public TextView tvUserEditor;
    public TextView tvTesteId;
    public TextView tvOrigem;
    public RelativeLayout rlOrigem;
    public ImageView ivTempoEmExecucao;
    public TextView tvTempoPlanejado;
    public TextView tvTempoGasto;
    public ImageView imgSync;
    public LinearLayout lyt_parent;
    public NachoTextView tvTags;
    public RelativeLayout rlObservacao;

    /**
     * Entity from the latest bind; it must be assigned before any update method runs, since they
     * all dereference it.
     */
    private Atividade mAtividade;

    public AtividadeViewHolder(View v) {
        super(v);

        tvlinha = v.findViewById(R.id.tv_linha);
        tvlinhaPai = v.findViewById(R.id.tv_linha_pai);
        tvNome = v.findViewById(R.id.tv_identificador);
        tvAtvId = v.findViewById(R.id.tv_atv_id);
        tvAtvUserOwner = v.findViewById(R.id.tv_atv_user);
        tvAtvAtualizacao = v.findViewById(R.id.tv_atv_atualizacao);
        tvStatusExecucao = v.findViewById(R.id.tv_status_execucao);
        tvStatusDetalhes = v.findViewById(R.id.tv_status_execucao_detalhes);
        tvDatahora = v.findViewById(R.id.tv_datahora);
        tvObservacao = v.findViewById(R.id.tv_observacao);
        ivTempoPausado = v.findViewById(R.id.im_tempo_pause);
        tvUserEditor = v.findViewById(R.id.tv_user_editor);
        ivTempoEmExecucao = v.findViewById(R.id.im_tempo_play);
        tvTempoPlanejado = v.findViewById(R.id.tv_tempo_planejado);
        tvTempoGasto = v.findViewById(R.id.tv_tempo_gasto);
        imgSync = v.findViewById(R.id.im_sync_icone);
        lyt_parent = v.findViewById(R.id.ln_layout);
        tvTags = v.findViewById(R.id.tv_tags);
        rlObservacao = v.findViewById(R.id.rl_observacao);
        tvTesteId = v.findViewById(R.id.tv_teste_id);
        tvOrigem = v.findViewById(R.id.tv_origem);
        rlOrigem = v.findViewById(R.id.rl_origem);
    }

    @Override
    public void onBindViewHolder(final Atividade atividade,
                                 final int position,
                                 final ViewItemClickListener listener) {
        mAtividade = atividade;

        /** Número da atividade **/
        String shortId = "";
        // A null id leaves the label empty; id 42 is shown as "#42".
        if (mAtividade.getId() != null) {
            shortId = "#" + Integer.toString(mAtividade.getId());
        }
        tvAtvId.setText(shortId);

        /** Linha e linha pai **/
        Linha linha = Linha.findById(Linha.class, mAtividade.getLinhaId());
        if (linha != null)
            tvlinha.setText(linha.getNome());
        // The parent label is visible only when the line was found and has a parent; its text is
        // the chain from the line's parents up to the root, or empty when that chain is empty or
        // null.
        tvlinhaPai.setVisibility(linha != null && linha.hasParent() ? View.VISIBLE : View.GONE);
        String linhasPai = linha != null ? linha.getStrLinhasParentToRoot() : null;
        if (TextUtils.isEmpty(linhasPai))
            linhasPai = "";
        tvlinhaPai.setText(linhasPai);

        /** Tags **/
        tvTags.setHint(LabelHelper.getLabel(
                AppBase.getInstance().getString(R.string.activity_informa_individualizador_layout_hint_tag),
                mAtividade.getLinhaId()
        ));

        /** Produtos e agregadores **/
        String produtos = mAtividade.getProduto();
        String str = "";
        String agregadores = mAtividade.getAgregador();
        // Aggregators are appended after a pipe only when non-empty: produto "A" with agregador
        // "B" shows "A | B", while a null or empty agregador shows just "A".
        if (agregadores != null && !agregadores.isEmpty()) {
            str = produtos + " | " + agregadores;
        } else {
            str = produtos;
        }
        tvNome.setText(str);

        // These three calls sit outside the try block below; updateLastChangeUI catches its own
        // errors, but an exception from the other two leaves the bind.
        updateUserUI();

        updateLastChangeUI();

        updateTimingControlUI();

        // default card
        tvStatusExecucao.setTextColor(Color.WHITE);
        imgSync.setImageResource(R.drawable.ic_atividade_calendario);
        if (mAtividade.getTesteFieldtimestamp() != null && mAtividade.teste() == null)
            imgSync.setImageResource(R.drawable.ic_sync_24dp);
        if (mAtividade.isBloqueado())
            imgSync.setImageResource(R.drawable.ic_baseline_lock_24);
        if (mAtividade.isCancelado())
            imgSync.setImageResource(R.drawable.ic_baseline_free_cancellation_24);

        // The three updates share one try. An exception in one skips those after it and is only
        // logged, leaving the rest of the card as already bound.
        try {
            updateObservacao();
            updateMisc();
            updateStatus();
        } catch (Exception e) {
            QLog.e(AtividadeViewHolder.class, e);
        }

        // The lambda reads mAtividade when tapped, not when bound, so it uses the entity from the
        // holder's latest bind; position is the value captured at this bind.
        lyt_parent.setOnClickListener(view -> {

            // Cancelling runs on a new thread and the listener is called without waiting for it,
            // so the two can happen in either order.
            new Thread(() -> {
                if (mAtividade.getIdNotificacao() != null) {
                    AppNotification.getInstance().cancelNotification(mAtividade.getIdNotificacao());
                }
            }).start();

            if (listener != null) {
                listener.onItemClick(view, mAtividade, position, 0);
            }
        });

        // Se a atividade possuir o teste relacionado com o teste id, mostra o teste id.
        if (mAtividade.getTesteId() != null) {
            String testeID = "#" + Integer.toString(mAtividade.getTesteId());
            tvTesteId.setText(testeID);
            tvTesteId.setVisibility(View.VISIBLE);
        } else {
            tvTesteId.setVisibility(View.GONE);
        }

        // The origin row is shown only for a non-null origin; an empty string still makes it
        // visible.
        if (mAtividade.getOrigem() != null) {
            tvOrigem.setText(mAtividade.getOrigem());
            rlOrigem.setVisibility(View.VISIBLE);
        } else {
            rlOrigem.setVisibility(View.GONE);
        }
    }

    @Override
    public Atividade getData() {
        return mAtividade;
    }

    /**
     * Names over 20 characters are cut to their first 17 plus "...", so a 25-character name is
     * displayed as 20 characters. A missing owner leaves the label empty.
     */
    private void updateUserUI() {
        String userInfo = "";
        User userOwner = mAtividade.userOwner();
        if (userOwner != null) {
            userInfo = userOwner.getNome();
            if (!TextUtils.isEmpty(userInfo) && userInfo.length() > 20)
                userInfo = userInfo.substring(0, 17) + "...";
        }
        tvAtvUserOwner.setText(userInfo);
    }

    /**
     * The "-" placeholder stays when parsing or formatting updatedAt throws; the error is logged
     * under TesteViewHolder's class.
     */
    private void updateLastChangeUI() {
        tvAtvAtualizacao.setText("-");
        try {
            String formatedLastUpdate = DateUtils.formatToLocaleDateTime(
                    DateUtils.parseDateFromIsoDateTime(mAtividade.getUpdatedAt())
            );
            tvAtvAtualizacao.setText(formatedLastUpdate);
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
        }
    }

    /**
     * Every timing view is hidden first. Views are shown only when the company has time control
     * enabled. Planned time comes from the activity itself. Spent time, the last editor and the
     * play or pause icons need a related test that has a time log.
     */
    private void updateTimingControlUI() {
        tvTempoPlanejado.setVisibility(View.GONE);
        tvTempoGasto.setVisibility(View.GONE);
        ivTempoPausado.setVisibility(View.GONE);
        ivTempoEmExecucao.setVisibility(View.GONE);
        tvUserEditor.setVisibility(View.GONE);

        /** Tempo planejado e tempo gasto **/
        AndroidUtils.setTextViewDrawableColor(tvTempoGasto, R.color.qs_grey_700);
        tvTempoGasto.setTextColor(getContext().getResources().getColor(R.color.qs_grey_700));

        Empresa empresa = EmpresaHelper.get();
        boolean timeControl = empresa != null && empresa.isControleTempoHabilitado();
        if (timeControl) {

            if (mAtividade.getTempoPlanejado() != null) {
                tvTempoPlanejado.setVisibility(View.VISIBLE);
                tvTempoPlanejado.setText(
                        DateUtils.formatTime(mAtividade.getTempoPlanejado())
                );
            }

            if (mAtividade.getTesteId() != null) {
                Teste teste = mAtividade.teste();
                if (teste != null) {
                    if (teste.hasTempoLog()) {
                        tvUserEditor.setVisibility(View.VISIBLE);
                        tvUserEditor.setText(teste.getTempoLogLastUserEditor());

                        long elapsed = teste.getTempoLogElapsedSeconds();
                        tvTempoGasto.setVisibility(View.VISIBLE);
                        // Elapsed seconds are narrowed to int for DateUtils.formatTime.
                        tvTempoGasto.setText(DateUtils.formatTime((int) elapsed));

                        int planned = teste.getTempoLogPlanned();
                        // Red marks overtime only when a positive plan exists: with planned 3600
                        // and elapsed 4000 the text turns red, while planned 0 never triggers it.
                        if (planned > 0 && elapsed > planned) {
                            AndroidUtils.setTextViewDrawableColor(tvTempoGasto, R.color.qs_light_red);
                            tvTempoGasto.setTextColor(getContext().getResources().getColor(R.color.qs_light_red));
                        }

                        TesteTempoLog.TempoLogState state = teste.lastTempoLogState();

                        // The play icon shows for CREATED_AND_IN_PROGRESS and PAUSED_AND_ONGOING.
                        // The pause icon shows only for PAUSED_AND_INTERRUPTED. Any other state
                        // hides both.
                        boolean onTime = state == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS
                                || state == TesteTempoLog.TempoLogState.PAUSED_AND_ONGOING;
                        ivTempoEmExecucao.setVisibility(onTime ? View.VISIBLE : View.GONE);

                        boolean paused = state == TesteTempoLog.TempoLogState.PAUSED_AND_INTERRUPTED;
                        ivTempoPausado.setVisibility(paused ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Resets the date to "-" and clears the tags, then fills both. A failure at any step stops the
     * rest, and the exception is logged.
     */
    private void updateMisc() {

        tvDatahora.setText("-");
        tvTags.setText("");
        try {

            List<Tag> tags = mAtividade.tags();

            // Tags become visible only when at least one name results from the conversion; an
            // empty tag list hides the field.
            if (!tags.isEmpty()) {
                List<String> tagNames = Tag.convertToStringList(tags);
                if (!tagNames.isEmpty()) {
                    tvTags.setText(tagNames);
                    tvTags.setVisibility(View.VISIBLE);
                }
            } else {
                tvTags.setVisibility(View.GONE);
            }

            // Start and end are parsed as ISO dates and formatted for the locale. Equal results
            // show one date; otherwise "start - end" is shown. A parse failure keeps "-".
            String inicio = DateUtils.formatToLocaleDate(
                    DateUtils.parseDateFromIsoDate(mAtividade.getInicio())
            );
            String fim = DateUtils.formatToLocaleDate(
                    DateUtils.parseDateFromIsoDate(mAtividade.getFim())
            );
            if (inicio.equalsIgnoreCase(fim)) {
                tvDatahora.setText(inicio);
            } else {
                tvDatahora.setText(inicio + " - " + fim);
            }
        } catch (Exception e) {
            QLog.e(AtividadeViewHolder.class, e);
        }
    }

    /**
     * Container and text are hidden and cleared first, so only a non-empty observation is ever
     * displayed.
     */
    private void updateObservacao() {
        rlObservacao.setVisibility(View.GONE);
        tvObservacao.setVisibility(View.GONE);
        tvObservacao.setText("");
        if (!TextUtils.isEmpty(mAtividade.getObservacao())) {
            rlObservacao.setVisibility(View.VISIBLE);
            tvObservacao.setVisibility(View.VISIBLE);
            tvObservacao.setText(mAtividade.getObservacao());
        }
    }

    /**
     * Maps the numeric status code to a banner colour, label and icon; codes 0 and 1 share the
     * not-started style. The details line is the absolute day count plus a suffix. Code 7 and
     * codes outside 0 to 7 leave the details empty. A null status leaves both labels untouched.
     */
    private void updateStatus() {
        Atividade.AtividadeStatus status = mAtividade.getAtividadeStatus();
        if (status != null) {
            String detalhes = "";
            switch (status.status) {
                case 0:
                case 1:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.grey_400));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_notstarted));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_white_16dp, 0, 0, 0);
                    // Math.abs makes the count positive whichever sign days has, e.g. days -3
                    // shows "3"; the suffix string alone says whether days are left or overdue.
                    detalhes = Math.abs(status.days)    + " " + getContext().getString(R.string.atividade_view_holder_status_days_left);
                    break;
                case 2:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_rejected));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_notstarted));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_white_16dp, 0, 0, 0);
                    detalhes = Math.abs(status.days) + " " + getContext().getString(R.string.atividade_view_holder_status_days_overdue);
                    break;
                case 3:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_partially_approved));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_running));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_16dp, 0, 0, 0);
                    detalhes = Math.abs(status.days) + " " + getContext().getString(R.string.atividade_view_holder_status_days_to_complete);
                    break;
                case 4:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.orange_700));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_running));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_16dp, 0, 0, 0);
                    detalhes = Math.abs(status.days) + " " + getContext().getString(R.string.atividade_view_holder_status_days_overdue);
                    break;
                case 5:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_neutral));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_finished));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_done_white_16dp, 0, 0, 0);
                    detalhes = Math.abs(status.days) + " " + getContext().getString(R.string.atividade_view_holder_status_days_advanced);
                    break;
                case 6:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_neutral));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_finished));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_done_white_16dp, 0, 0, 0);
                    detalhes = Math.abs(status.days) + " " + getContext().getString(R.string.atividade_view_holder_status_days_overdue);
                    break;
                case 7:
                    tvStatusExecucao.setBackgroundColor(getContext().getResources().getColor(R.color.purple_600));
                    tvStatusExecucao.setText(getContext().getString(R.string.atividade_view_holder_status_canceled));
                    tvStatusExecucao.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_schedule_done_white_16dp, 0, 0, 0);
            }
            tvStatusDetalhes.setText(detalhes);
        }
    }

}
