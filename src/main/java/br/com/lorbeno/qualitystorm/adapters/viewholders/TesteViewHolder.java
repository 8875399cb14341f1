/*
 * Fills one list row for a Teste record: status, timing controls, activity id, last change, user,
 * counters, tags and action buttons. onBindViewHolder stores the item, position and listener in
 * fields, resets the copy and trash buttons, and posts updateUI to run one millisecond later.
 * updateUI calls the private update methods in a fixed order, and later steps overwrite what
 * earlier ones set, mainly the status text and color, the sync icon and trash visibility. Every
 * update method reads the shared mTeste field, so it holds whichever item was bound last when the
 * posted work runs. setCopyButtonEnabled is called separately and is the only code that can make
 * the copy button visible.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Empresa;
import br.com.lorbeno.qualitystorm.database.entities.Label;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.TempoLogHelper;
import br.com.lorbeno.qualitystorm.helpers.TextDrawable;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hootsuite.nachos.NachoTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TesteViewHolder extends SimpleViewHolder<Teste> {

    public final static int LAYOUT_MODEL = R.layout.row_teste;
    /**
     * Event codes sent as the last argument of onItemClick. A click on the row body sends 0
     * instead (see updateTagUI).
     */
    public final static int EVENT_TYPE_DELETE = 10;
    public final static int EVENT_TYPE_COPY = 20;
    /**
     * Reads the stored getUpdatedAt text in updateLastChangeUI. userDateFormatter below writes the
     * shorter form shown in the row.
     */
    private final SimpleDateFormat sqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat userDateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Replaced on every bind and read by every update method and by getData. It stays null until
     * the first bind, which is why setCopyButtonEnabled checks it.
     */
    private Teste mTeste;
    /**
     * The row-body click handler reads this field and mItemPosition when the click happens, so it
     * uses the values from the latest bind.
     */
    private ViewItemClickListener mListener;
    private int mItemPosition;

    public TextView tvlinha;
    public TextView tvlinhaPai;
    public TextView tvNome;
    public TextView tvStatus;
    public TextView tvAtualizacao;
    public ImageView ivSync;
    public ImageView ivTrash;
    public ImageView ivTempoPause;
    public ImageView ivTempoPlay;
    public ImageView ivTempoPlayAutomatic;
    public LinearLayout lyt_parent;
    public TextView tvWebStatus;
    public TextView tvUserEditor;
    public TextView tvFotos;
    public TextView tvTesteProgress;
    public ProgressBar pgTesteProgress;
    public TextView tvTestes;
    public TextView tvUser;
    public TextView tvTesteId;
    public TextView tvAtividade;
    public TextView tvAtividadeId;
    public TextView tvTempoGasto;
    public TextView tvTempoPlanejado;
    /**
     * Chip-style Nachos text view that shows the teste's tags.
     */
    private final NachoTextView tvTags;
    public ImageView ivCopy;
    public View ivLineDiv;

    /**
     * Looks up each widget once by id in the row layout. Each cast needs the layout to declare a
     * view of that type under that id.
     */
    public TesteViewHolder(View itemView) {
        super(itemView);
        this.tvlinha = (TextView) itemView.findViewById(R.id.tv_linha);
        this.tvlinhaPai = (TextView) itemView.findViewById(R.id.tv_linha_pai);
        this.tvNome = (TextView) itemView.findViewById(R.id.tv_identificador);
        this.tvStatus = (TextView) itemView.findViewById(R.id.tv_status_execucao);
        this.tvAtualizacao = (TextView) itemView.findViewById(R.id.tv_datahora);
        this.ivSync = (ImageView) itemView.findViewById(R.id.im_sync_icone);
        this.ivTrash = (ImageView) itemView.findViewById(R.id.rp_imgtrash);
        this.ivTempoPause = itemView.findViewById(R.id.im_tempo_pause);
        this.ivTempoPlay = itemView.findViewById(R.id.im_tempo_play);
        this.ivTempoPlayAutomatic = itemView.findViewById(R.id.im_tempo_play_automatic);
        this.lyt_parent = (LinearLayout) itemView.findViewById(R.id.ln_layout);
        this.tvWebStatus = (TextView) itemView.findViewById(R.id.tweb_status);
        this.tvUserEditor = (TextView) itemView.findViewById(R.id.tv_user_editor);
        this.tvFotos = (TextView) itemView.findViewById(R.id.rp_fotos);
        this.tvTesteProgress = (TextView) itemView.findViewById(R.id.tv_teste_progress);
        this.pgTesteProgress = (ProgressBar) itemView.findViewById(R.id.pg_teste_progress);
        this.tvTestes = (TextView) itemView.findViewById(R.id.rp_testes);
        this.tvUser = (TextView) itemView.findViewById(R.id.tv_user);
        this.tvTesteId = (TextView) itemView.findViewById(R.id.tv_teste_id);
        this.tvAtividade = (TextView) itemView.findViewById(R.id.tatividade_status);
        this.tvAtividadeId = (TextView) itemView.findViewById(R.id.tv_atividade_id);
        this.tvTempoGasto = (TextView) itemView.findViewById(R.id.tv_tempo_gasto);
        this.tvTempoPlanejado = (TextView) itemView.findViewById(R.id.tv_tempo_planejado);
        this.tvTags = (NachoTextView) itemView.findViewById(R.id.tv_tags);
        this.ivCopy = (ImageView) itemView.findViewById(R.id.iv_copy);
        this.ivLineDiv = itemView.findViewById(R.id.iv_line_div);
    }

    /**
     * Both buttons start hidden on every bind, so a button shown for an item bound earlier to this
     * holder does not stay visible. Only checkDeleteButtonUIPermission, the override branches in
     * updateUI and setCopyButtonEnabled can show them again.
     */
    @Override
    public void onBindViewHolder(Teste teste,
                                 int position,
                                 ViewItemClickListener listener) {

        //Save data
        this.mTeste = teste;
        this.mListener = listener;
        this.mItemPosition = position;

        //Hide copy button and bind its click
        this.ivCopy.setVisibility(View.GONE);
        // The copy and trash handlers capture the parameters teste and position, not the fields,
        // so each click reports the item bound when the handler was set.
        this.ivCopy.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, teste, position, EVENT_TYPE_COPY);
        });

        //Hide delete/trash button and bind its click
        this.ivTrash.setVisibility(View.GONE);
        this.ivTrash.setOnClickListener(v -> {
            if (listener != null) listener.onItemClick(v, teste, position, EVENT_TYPE_DELETE);
        });

        //Update item ui ...
        this.getView().postDelayed(() -> {
            // Posting with a 1 ms delay runs the whole UI update on a later message-loop pass,
            // after onBindViewHolder has returned. The update reads mTeste at that time, not the
            // teste argument.
            this.updateUI();
        }, 1L);

    }

    /**
     * The order of steps matters. For example, a deleted item gets the trash hidden in
     * updateTesteInfoUI, then checkDeleteButtonUIPermission may show it, and the deleted block at
     * the end always shows it. The remote-check branches also hide the activity views after
     * updateAtividadeUI has shown them.
     */
    private void updateUI() {

        //Update teste info ui ...
        this.updateTesteInfoUI();

        //Check delete buttom permissions...
        this.checkDeleteButtonUIPermission();

        //Update tempo log info ...
        this.updateTimingControlUI();

        //Update atividade id ...
        this.updateAtividadeUI();

        //Update last updated date ...
        this.updateLastChangeUI();

        //Update user ...
        this.updateUserUI();

        //Update labels counter ...
        this.updateCountersUI();

        //Update tag ui ...
        this.updateTagUI();

        //Show teste erro (2: constraints violated, 10: scheduling failure) ...
        if (this.mTeste.getRemoteCheck() == 2) {
            // This override replaces the sync icon chosen in updateTesteInfoUI. It also forces the
            // trash button visible, whatever checkDeleteButtonUIPermission decided.
            this.ivSync.setImageResource(R.drawable.ic_warning_red_24dp);
            String statusLabel = this.getContext().getString(R.string.teste_view_holder_status_constraints_violated);
            // Passes the resource string and the teste's linha id through LabelHelper.getLabel and
            // shows the returned text.
            statusLabel = LabelHelper.getLabel(statusLabel, this.mTeste.getLinhaId());
            this.tvStatus.setText(statusLabel);
            this.tvStatus.setBackgroundColor(this.getView()
                    .getResources()
                    .getColor(R.color.qs_item_rejected));
            this.tvAtividade.setVisibility(View.GONE);
            this.tvAtividadeId.setVisibility(View.GONE);
            this.ivTrash.setVisibility(View.VISIBLE);
        } else if (this.mTeste.getRemoteCheck() == 10) {
            // Same override as the code-2 branch above, with a different icon and message string.
            this.ivSync.setImageResource(R.drawable.ic_baseline_event_busy_24);
            String statusLabel = this.getContext().getString(R.string.teste_view_holder_status_constraints_scheduling_failure);
            statusLabel = LabelHelper.getLabel(statusLabel, this.mTeste.getLinhaId());
            this.tvStatus.setText(statusLabel);
            this.tvStatus.setBackgroundColor(this.getView()
                    .getResources()
                    .getColor(R.color.qs_item_rejected));
            this.tvAtividade.setVisibility(View.GONE);
            this.tvAtividadeId.setVisibility(View.GONE);
            this.ivTrash.setVisibility(View.VISIBLE);
        }

        //Show deleted msg ...
        if (this.mTeste.isDeleted()) {
            // Runs after the remote-check branches, so a deleted item that also has remote check 2
            // or 10 ends up with the deleted icon and text. The activity views stay hidden as that
            // branch left them.
            this.ivSync.setImageResource(R.drawable.ic_delete_forever_30dp);
            String statusLabel = this.getContext().getString(R.string.teste_view_holder_status_constraints_deleted);
            statusLabel = LabelHelper.getLabel(statusLabel, this.mTeste.getLinhaId());
            this.tvStatus.setText(statusLabel);
            this.tvStatus.setBackgroundColor(this.getView()
                    .getResources()
                    .getColor(R.color.qs_item_rejected));
            this.ivTrash.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts by hiding every timing widget and resetting the elapsed-time color to grey. The
     * controls appear only when the company has time control on and the teste has a tempo log, and
     * the red color applies only when the plan is exceeded.
     */
    private void updateTimingControlUI() {
        this.tvTempoGasto.setVisibility(View.GONE);
        this.ivTempoPause.setVisibility(View.GONE);
        this.ivTempoPlay.setVisibility(View.GONE);
        this.ivTempoPlayAutomatic.setVisibility(View.GONE);
        this.tvUserEditor.setVisibility(View.GONE);
        this.tvTempoPlanejado.setVisibility(View.GONE);

        AndroidUtils.setTextViewDrawableColor(this.tvTempoGasto, R.color.qs_grey_700);
        this.tvTempoGasto.setTextColor(this.getContext().getResources().getColor(R.color.qs_grey_700));

        final Empresa empresa = EmpresaHelper.get();
        // A missing Empresa counts as time control switched off.
        final boolean hasParametroTempoAtivado = (empresa != null && empresa.isControleTempoHabilitado());
        if (hasParametroTempoAtivado && this.mTeste.hasTempoLog()) {

            this.tvUserEditor.setVisibility(View.VISIBLE);
            this.tvUserEditor.setText(this.mTeste.getTempoLogLastUserEditor());

            //Set time elapsed ...
            long elapsed = this.mTeste.getTempoLogElapsedSeconds();
            this.tvTempoGasto.setVisibility(View.VISIBLE);
            // The elapsed value is cast to int before DateUtils.formatTime builds the displayed
            // text.
            this.tvTempoGasto.setText(DateUtils.formatTime((int) elapsed));

            //Check time elapsed vs time planned
            int planedTempo = this.mTeste.getTempoLogPlanned();
            // A planned value of 0 or less means there is no plan, so the text never turns red.
            // With planned 60, elapsed 61 turns red, while elapsed 60 stays grey because the
            // comparison is strict.
            if (planedTempo > 0 && elapsed > planedTempo) {
                AndroidUtils.setTextViewDrawableColor(this.tvTempoGasto, R.color.qs_light_red);
                this.tvTempoGasto.setTextColor(this.getContext().getResources().getColor(R.color.qs_light_red));
            }

            //Show play/pause controls according to the last tempo log state ...
            TesteTempoLog.TempoLogState logState = this.mTeste.lastTempoLogState();
            // At most one of the three icons ends up visible: play for PAUSED_AND_INTERRUPTED,
            // automatic play for PAUSED_AND_ONGOING, pause for CREATED_AND_IN_PROGRESS. Any other
            // state leaves all three hidden.
            boolean isPausar = (logState == TesteTempoLog.TempoLogState.PAUSED_AND_INTERRUPTED);
            boolean isPausarAutomatic = (logState == TesteTempoLog.TempoLogState.PAUSED_AND_ONGOING);
            boolean isIniciar = (logState == TesteTempoLog.TempoLogState.CREATED_AND_IN_PROGRESS);
            this.ivTempoPlay.setVisibility(isPausar ? View.VISIBLE : View.GONE);
            this.ivTempoPlayAutomatic.setVisibility(isPausarAutomatic ? View.VISIBLE : View.GONE);
            this.ivTempoPause.setVisibility(isIniciar ? View.VISIBLE : View.GONE);

            //Check permission to use timing control ...
            if (TempoLogHelper.hasPermissionToStartTeste(this.mTeste)) {
                this.ivTempoPlay.setColorFilter(ContextCompat.getColor(context, R.color.qs_blue), PorterDuff.Mode.SRC_IN);
                this.ivTempoPlayAutomatic.setColorFilter(ContextCompat.getColor(context, R.color.qs_blue), PorterDuff.Mode.SRC_IN);
                this.ivTempoPause.setColorFilter(ContextCompat.getColor(context, R.color.qs_blue), PorterDuff.Mode.SRC_IN);
            } else {
                this.ivTempoPlay.setColorFilter(ContextCompat.getColor(context, R.color.qs_red), PorterDuff.Mode.SRC_IN);
                this.ivTempoPlayAutomatic.setColorFilter(ContextCompat.getColor(context, R.color.qs_red), PorterDuff.Mode.SRC_IN);
                this.ivTempoPause.setColorFilter(ContextCompat.getColor(context, R.color.qs_red), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The id tag is "#" plus the id, or empty when the id is null, so id 42 shows "#42". The
     * etiqueta appends the agregador when it is non-empty: individualizador "A1" with agregador
     * "B" gives "A1 | B".
     */
    private void updateTesteInfoUI() {

        String teste_tag = (mTeste.getId() != null ? "#" + mTeste.getId() : "");
        String teste_etiqueta = mTeste.getIndividualizador();

        //Show teste etiqueta ...
        String mAgregador = this.mTeste.getAgregador();
        if (mAgregador != null && !mAgregador.isEmpty()) {
            teste_etiqueta += " | " + mAgregador;
        }
        this.tvTesteId.setText(teste_tag);

        //Show linha
        final Linha linha = this.mTeste.linha();
        // mTeste.linha() has to return a Linha here, because getNome is called on it without a
        // null check.
        this.tvlinha.setText(linha.getNome());
        this.tvlinhaPai.setVisibility((linha.hasParent() ? View.VISIBLE : View.GONE));
        String linhas_parent = linha.getStrLinhasParentToRoot();
        // The parent chain text is shown only when linha.hasParent() is true. A null or empty
        // chain is shown as an empty string.
        this.tvlinhaPai.setText(TextUtils.isEmpty(linhas_parent) ? "" : linhas_parent);

        //Update status layout ...
        this.tvNome.setText(teste_etiqueta);
        // These are the defaults before the status is applied. Only the pending (default) case
        // darkens the name to black.
        this.tvNome.setTextColor(Color.LTGRAY);
        this.tvStatus.setText("");
        this.tvStatus.setTextColor(Color.WHITE);
        this.tvStatus.setBackgroundColor(this.getView()
                .getResources()
                .getColor(R.color.qs_item_unselected));

        int statusDrawable = R.drawable.ic_view_black_24dp;
        // In extended-label mode the status text and colors come from updateTvStatusLabelCustom.
        // The pending assignment icon is set only in the standard switch below, so in this mode
        // the sync icon starts as the view icon until the sync and block checks below change it.
        if (SystemConfigs.isExtendedLabels()) {
            updateTvStatusLabelCustom(linha, statusDrawable);
        } else {
            // The default branch covers pending and any status not listed.
            switch (mTeste.getEnumStatus()) {
                case STATUS_LIBERADO:
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_released));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_blue));
                    break;
                case STATUS_REPROVADO:
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_reproved));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_item_rejected));
                    break;
                case STATUS_APROVADO:
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_approved));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_item_approved));
                    break;
                case STATUS_APROVADO_RESSALVAS:
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_partially_approved));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_item_partially_approved));
                    break;
                case STATUS_CANCELADO:
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_canceled));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.purple_600));
                    break;
                default:
                    this.tvNome.setTextColor(Color.BLACK);
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_pending));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_item_unselected));
                    statusDrawable = R.drawable.ic_assignment_black_24dp;
                    break;
            }
        }

        if (mTeste.isWebAtualizacaoRemota()) {
            this.tvWebStatus.setVisibility(View.VISIBLE);
        } else {
            this.tvWebStatus.setVisibility(View.GONE);
        }

        // The row is re-enabled on every bind because a deleted item disables it just below.
        this.lyt_parent.setEnabled(true);

        // A deleted item keeps the background chosen by the status switch but gets the deleted
        // text. The trash hidden here is shown again at the end of updateUI.
        if (this.mTeste.isDeleted()) {

            this.ivTrash.setVisibility(View.GONE);
            String label = this.getContext().getString(R.string.teste_view_holder_status_deleted);
            this.tvStatus.setText(label);
            this.lyt_parent.setEnabled(false);
        }

        //Render sync icon ...
        try {
            // The sync icon marks a non-deleted teste whose block is not synced yet. If
            // isBlockSynced throws, the error is logged and the icon chosen earlier stays.
            if (!mTeste.isDeleted() && !mTeste.isBlockSynced()) {
                statusDrawable = R.drawable.ic_sync_24dp;
            }
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
        }

        //Show blocked icon when the user has no permission to the processo
        if (mTeste.getLinhaId() != null && !UserSession.hasPermissionToProcesso(mTeste.linha()))
            statusDrawable = R.drawable.baseline_block_24;

        // The blocked-processo check runs last, so the block icon wins over the sync icon.
        // updateUI may still replace this image for remote-check errors or deleted items.
        this.ivSync.setImageResource(statusDrawable);
    }

    /**
     * Each status picks a Label by its key and the linha id. The label's cor and icon JSON texts
     * are parsed into maps: "hex" becomes the background and "icon" becomes a TextDrawable on the
     * right. Any exception, such as a missing label, bad JSON or a missing "hex", is logged and
     * leaves tvStatus as it was before the failing step.
     */
    private void updateTvStatusLabelCustom(Linha linha, int statusDrawable) {

        try {
            Map<String, Object> pendenteCor = new HashMap<>();
            Map<String, Object> pendenteIcon = new HashMap<>();
            ObjectMapper objectMapper = new ObjectMapper();
            TextDrawable drawable;
            String label = "";
            // White is the default text color. A label with getFontDark() above 0 switches both
            // the text and its TextDrawable to the dark variant.
            int textColor = Color.parseColor("#FFFFFF");
            switch (mTeste.getEnumStatus()) {
                case STATUS_LIBERADO:
                    QLog.d("logger", "TesteViewHolder.STATUS.LIBERADO");
                    // This standard text and color stay on screen if the label lookup or parsing
                    // below throws, because the final lines overwrite them only on success. The
                    // cancelled and pending cases set no fallback, so on failure they keep the
                    // defaults from updateTesteInfoUI.
                    this.tvStatus.setText(this.getContext().getString(R.string.teste_view_holder_status_released));
                    this.tvStatus.setBackgroundColor(this.getView().getResources().getColor(R.color.qs_blue));
                    Label liberado = LabelHelper.getObjectLabel("#llib", linha.getId());
                    label = liberado.getTermoSingular();
                    // Jackson decodes the stored JSON text into a map. The null check on the icon
                    // map covers icon JSON that decodes to null, which leaves the status without a
                    // drawable.
                    pendenteCor = objectMapper.readValue(liberado.getCor(), HashMap.class);
                    if (liberado.getFontDark() > 0) textColor = Color.parseColor("#95000000");
                    pendenteIcon = objectMapper.readValue(liberado.getIcon(), HashMap.class);
                    if (pendenteIcon != null) {
                        drawable = new TextDrawable.Builder(this.getContext(), (String) pendenteIcon.get("icon")).setTextSize(10).setDark(liberado.getFontDark() > 0).build();
                    } else {
                        drawable = null;
                    }
                    break;
                case STATUS_REPROVADO:
                    QLog.d("logger", "TesteViewHolder.STATUS.REPROVADO");
                    this.tvStatus.setText(this.getContext().getString(R.string.teste_view_holder_status_reproved));
                    this.tvStatus.setBackgroundColor(this.getView().getResources().getColor(R.color.qs_item_rejected));
                    Label reproved = LabelHelper.getObjectLabel("#lrep", linha.getId());
                    label = reproved.getTermoSingular();
                    pendenteCor = objectMapper.readValue(reproved.getCor(), HashMap.class);
                    if (reproved.getFontDark() > 0) textColor = Color.parseColor("#95000000");
                    pendenteIcon = objectMapper.readValue(reproved.getIcon(), HashMap.class);
                    if (pendenteIcon != null) {
                        drawable = new TextDrawable.Builder(this.getContext(), (String) pendenteIcon.get("icon")).setTextSize(10).setDark(reproved.getFontDark() > 0).build();
                    } else {
                        drawable = null;
                    }
                    break;
                case STATUS_APROVADO:
                // Here "approved with reservations" shares the approved label. The standard switch
                // gives it its own text and color.
                case STATUS_APROVADO_RESSALVAS:
                    QLog.d("logger", "TesteViewHolder.STATUS.APROVADO");
                    this.tvStatus.setText(this.getContext()
                            .getString(R.string.teste_view_holder_status_approved));
                    this.tvStatus.setBackgroundColor(this.getView()
                            .getResources()
                            .getColor(R.color.qs_item_approved));
                    Label approved = LabelHelper.getObjectLabel("#lapr", linha.getId());
                    label = approved.getTermoSingular();
                    pendenteCor = objectMapper.readValue(approved.getCor(), HashMap.class);
                    if (approved.getFontDark() > 0) textColor = Color.parseColor("#95000000");
                    pendenteIcon = objectMapper.readValue(approved.getIcon(), HashMap.class);
                    if (pendenteIcon != null) {
                        drawable = new TextDrawable.Builder(this.getContext(), (String) pendenteIcon.get("icon")).setTextSize(10).setDark(approved.getFontDark() > 0).build();
                    } else {
                        drawable = null;
                    }
                    break;
                case STATUS_CANCELADO:
                    QLog.d("logger", "TesteViewHolder.STATUS.CANCELADO");
                    Label cancelado = LabelHelper.getObjectLabel("#lcan", linha.getId());
                    label = cancelado.getTermoSingular();
                    pendenteCor = objectMapper.readValue(cancelado.getCor(), HashMap.class);
                    if (cancelado.getFontDark() > 0) textColor = Color.parseColor("#95000000");
                    pendenteIcon = objectMapper.readValue(cancelado.getIcon(), HashMap.class);
                    if (pendenteIcon != null) {
                        drawable = new TextDrawable.Builder(this.getContext(), (String) pendenteIcon.get("icon")).setTextSize(10).setDark(cancelado.getFontDark() > 0).build();
                    } else {
                        drawable = null;
                    }
                    break;
                default:
                    // Pending darkens the name, as in the standard switch.
                    this.tvNome.setTextColor(Color.BLACK);
                    QLog.d("logger", "TesteViewHolder.STATUS.PENDENTE");
                    Label pendente = LabelHelper.getObjectLabel("#lpen", linha.getId());
                    label = pendente.getTermoSingular();
                    pendenteCor = objectMapper.readValue(pendente.getCor(), HashMap.class);
                    if (pendente.getFontDark() > 0) textColor = Color.parseColor("#95000000");
                    pendenteIcon = objectMapper.readValue(pendente.getIcon(), HashMap.class);
                    if (pendenteIcon != null) {
                        drawable = new TextDrawable.Builder(this.getContext(), (String) pendenteIcon.get("icon")).setTextSize(10).setDark(pendente.getFontDark() > 0).build();
                    } else {
                        drawable = null;
                    }
                    break;
            }

            // Runs only if the chosen case finished without an exception. The cor map needs a
            // "hex" string that Color.parseColor accepts, for example a "#RRGGBB" value.
            this.tvStatus.setText(label);
            this.tvStatus.setTextColor(textColor);
            this.tvStatus.setBackgroundColor(Color.parseColor((String) pendenteCor.get("hex")));
            // The drawable goes in the right slot. Passing null there removes any drawable left
            // from an earlier bind.
            this.tvStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            // The padding is in pixels, between the status text and its drawable.
            this.tvStatus.setCompoundDrawablePadding(10);
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
        }
    }

    /**
     * The trash is hidden when the company pulls testes from remote, when the teste is closed, or
     * when either user is unknown. An owner may delete when the teste has no activity or the owner
     * has delete permission, and anyone else needs delete permission. Example: the logged user's
     * own teste with activity 5 and no delete permission keeps the trash hidden.
     */
    private void checkDeleteButtonUIPermission() {

        //Check if logged user has trash button permission...
        boolean canDelete;
        boolean pullTestesFromRemote = EmpresaHelper.isPullTestesFromRemoteEnabled();
        if (pullTestesFromRemote || this.mTeste.isEncerrado()) {
            canDelete = false;
        } else {

            User teste_user = this.mTeste.user();
            User logged_user = UserSession.getLoggedUser();

            if (teste_user == null || logged_user == null) {
                canDelete = false;
            } else if (teste_user.getUsuario().equals(logged_user.getUsuario())) {
                boolean passTr = this.mTeste != null && this.mTeste.getAtividadeId() == null;
                canDelete = (passTr || logged_user.hasDeletePermission());
            } else {
                canDelete = logged_user.hasDeletePermission();
            }
        }

        //Show/hide - depending of permission returned...
        ivTrash.setVisibility((canDelete ? View.VISIBLE : View.GONE));

    }

    private void updateAtividadeUI() {

        // A null activity id hides both the activity label and its id. Otherwise the id is shown
        // as "#" plus the number, for example "#7".
        Integer atividadeId = this.mTeste.getAtividadeId();
        if (atividadeId == null) {
            this.tvAtividade.setVisibility(View.GONE);
            this.tvAtividadeId.setVisibility(View.GONE);
        } else {
            this.tvAtividade.setVisibility(View.VISIBLE);
            this.tvAtividadeId.setVisibility(View.VISIBLE);
            this.tvAtividadeId.setText("#" + atividadeId);
        }
    }

    private void updateLastChangeUI() {

        // The "-" placeholder stays when getUpdatedAt is null or does not match the SQL-style
        // pattern. The parse error is logged.
        this.tvAtualizacao.setText("-");
        try {

            //Check last change dates ...
            Date date = this.sqlDateFormatter.parse(this.mTeste.getUpdatedAt());
            String userFormatted = this.userDateFormatter.format(date);

            //Update UI ...
            this.tvAtualizacao.setText(userFormatted);
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
        }
    }

    /**
     * A name longer than 20 characters is cut to its first 17 plus "...", which is exactly 20. A
     * 25-character name therefore shows 17 letters and the dots. A missing user shows an empty
     * string.
     */
    private void updateUserUI() {

        //Check user
        String user = "";
        User userDb = this.mTeste.user();
        if (userDb != null) {
            user = userDb.getNome();
            if (!TextUtils.isEmpty(user) && user.length() > 20)
                user = user.substring(0, 17) + "...";
        }

        //Update teste user
        this.tvUser.setText(user);

    }

    private void updateTagUI() {

        String tagPlaceholder = AppBase.getInstance().getString(R.string.activity_informa_individualizador_layout_hint_tag);
        tagPlaceholder = LabelHelper.getLabel(tagPlaceholder, this.mTeste.getLinhaId());
        this.tvTags.setHint(tagPlaceholder);
        // tags() has to return a list, since isEmpty is called on it directly. Exactly one of the
        // tag chips and the divider line ends up visible.
        List<Tag> tags = this.mTeste.tags();
        if (!tags.isEmpty()) {

            //Update tag UI...
            this.tvTags.setText(Tag.convertToStringList(tags));
            this.tvTags.setVisibility(View.VISIBLE);
            this.ivLineDiv.setVisibility(View.GONE);

        } else {
            this.ivLineDiv.setVisibility(View.VISIBLE);
            this.tvTags.setVisibility(View.GONE);
        }

        //Act as button
        this.lyt_parent.setOnClickListener(view -> {
            // The row handler is set again on each update and passes event type 0. It reads
            // mListener, mTeste and mItemPosition when the click happens.
            if (mListener != null) mListener.onItemClick(view, mTeste, mItemPosition, 0);
        });
    }

    /**
     * Update photo & teste counters
     */
    private void updateCountersUI() {

        //>Teste count ui
        long testes_count = this.mTeste.testeItemsCount();
        // Any count other than 1, including 0, uses the plural format string. A count of 3 formats
        // the plural string with 3.
        String testes_counter_label = (testes_count != 1 ? this.getContext().getString(R.string.teste_view_holder_label_testscounter_multiple) :
                this.getContext().getString(R.string.teste_view_holder_label_testscounter_single));
        String testes_counter = String.format(testes_counter_label, testes_count);
        this.tvTestes.setText(testes_counter);

        //>Fotos count & sync ui
        int photo_count = 0;
        // If fotos() throws, the error is logged, the photo label is left unset and photo_count
        // stays 0 for the percentage below.
        try {

            //Teste photo count ...
            photo_count = this.mTeste.fotos()
                    .size();
            String photo_counter_label = (photo_count != 1 ? this.getContext()
                    .getString(R.string.teste_view_holder_label_photocounter_multiple) :
                    this.getContext()
                            .getString(R.string.teste_view_holder_label_photocounter_single));
            String photo_counter = String.format(photo_counter_label, photo_count);
            this.tvFotos.setText(photo_counter);
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
        }
        try {

            //Check photo synced count ...
            int photo_sync_count = (int) this.mTeste.fotoSyncedCount();
            // The teste block counts as one extra item next to its photos, which is why the
            // denominator is photo_count + 1 and can never be zero. For example, 3 photos with 2
            // synced and a synced block give 3 of 4, which is 75.
            photo_sync_count = (this.mTeste.isBlockSynced() ? photo_sync_count + 1 : photo_sync_count);
            double pct = ((double) photo_sync_count / (double) (photo_count + 1)) * 100f;
            String sync_percent_label = this.getContext()
                    .getString(R.string.teste_view_holder_label_phototosynced_percentage);
            // The cast to int truncates rather than rounds: 2 of 3 is 66.67 and shows as 66.
            String sync_percent = String.format(sync_percent_label, (int) pct);
            this.tvTesteProgress.setVisibility(View.VISIBLE);
            this.tvTesteProgress.setText(sync_percent);
            this.pgTesteProgress.setVisibility(View.VISIBLE);
            this.pgTesteProgress.setProgress((int) pct);
        } catch (Exception e) {
            QLog.e(TesteViewHolder.class, e);
            // If computing the percentage fails, the error is logged and both progress widgets are
            // hidden.
            this.pgTesteProgress.setVisibility(View.GONE);
            this.tvTesteProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Enable copy button ...
     */
    public void setCopyButtonEnabled(boolean enabled) {
        // Does nothing before the first bind. All four conditions must hold: the caller enables
        // copy, the company allows cloning this teste, copy is enabled in the system configs, and
        // the teste is closed. updateUI never touches ivCopy, so the result does not depend on
        // when the posted update runs.
        if (mTeste != null) {
            boolean isVisible = enabled && EmpresaHelper.hasPermissionToClone(mTeste) && SystemConfigs.isCopyEnabled() && this.mTeste.isEncerrado();
            this.ivCopy.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public Teste getData() {
        // Returns the item from the latest bind, or null before any bind.
        return this.mTeste;
    }

    private void runOnUi(Runnable run) {
        // Posts the runnable to the row view's message queue with no delay, unlike the 1 ms delay
        // used when binding.
        this.getView().post(run);
    }

}
