/*
 * Backs one row of a test-item list: it finds the row's views once, wires click handlers that open
 * the details, camera, drawing, comments and rejection-reason screens, and refreshes the row
 * whenever a TesteItem is bound. Binding stores the item in testeItem, swaps in a freshly built
 * TesteItemViewHolderUserOption view, fills title, thumbnail and description, then calls
 * updateAll. Counters and the border colour are computed on a CompletableFuture background thread
 * and applied through View.post on the UI thread. The click handlers and the public update methods
 * all read testeItem and testeItemViewHolderUserOption, so they depend on onBindViewHolder having
 * run first.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.group.BlocoViewHolder;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CameraHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.StringUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.ActivityTesteComentarios;
import br.com.lorbeno.qualitystorm.view.ActivityTesteDetalhes;
import br.com.lorbeno.qualitystorm.view.ActivityTesteDrawing;
import br.com.lorbeno.qualitystorm.view.ActivityTesteMotivoReprovacao;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Most screens are launched with startActivityForResult on the hosting Activity, so their results
 * go to that Activity, not to this holder.
 */
public class TesteItemViewHolder extends SimpleViewHolder<TesteItem> {

    /**
     * Row layout resource whose ids the constructor looks up.
     */
    public static final int LAYOUT_MODEL = R.layout.row_item_testes_base;
    /**
     * Null until the first bind; setError checks for null because the constructor calls it before
     * any item exists.
     */
    public TesteItem testeItem;
    public LinearLayout mLayoutParent, mLayoutBase, mLayoutBaseGroup, mLayoutDescription;
    public TextView mTitle, tvDescription;
    public TextView mBorder, mComentarioCounter, mCameraCounter, mDrawingCounter, mMotivoReprovacaoCounter;
    public ImageView ivThumb, ivLegenda, ivComentario, ivCamera, ivDraw, ivMlIcon, ivReprovacao;
    public RelativeLayout rlError, rlView;
    /**
     * Rebuilt on every bind, so a reference held elsewhere goes stale after the row is rebound.
     */
    public TesteItemViewHolderUserOption testeItemViewHolderUserOption;

    /**
     * Set only by the four-argument bind; the three-argument bind leaves the previous value in
     * place.
     */
    public BlocoViewHolder mBlocoViewHolder;

    public TesteItemViewHolderUserOption getTesteItemViewHolderUserOption() {
        return testeItemViewHolderUserOption;
    }

    public TesteItem getTesteItem() {
        return testeItem;
    }

    public TesteItemViewHolder(View itemView) {
        super(itemView);

        mBorder = itemView.findViewById(R.id.tborder);

        mTitle = itemView.findViewById(R.id.it_title);

        tvDescription = itemView.findViewById(R.id.tv_description);

        mComentarioCounter = itemView.findViewById(R.id.iv_comments_counter);
        mCameraCounter = itemView.findViewById(R.id.iv_camera_counter);
        mDrawingCounter = itemView.findViewById(R.id.iv_drawing_counter);
        mMotivoReprovacaoCounter = itemView.findViewById(R.id.iv_motivo_reprovacao_counter);

        ivThumb = itemView.findViewById(R.id.iv_thumb);
        ivLegenda = itemView.findViewById(R.id.iv_legenda);
        ivComentario = itemView.findViewById(R.id.iv_comments);
        ivCamera = itemView.findViewById(R.id.iv_camera);
        ivDraw = itemView.findViewById(R.id.iv_draw);
        ivMlIcon = itemView.findViewById(R.id.iv_ml_icon);
        ivReprovacao = itemView.findViewById(R.id.iv_motivo_reprovacao);

        mLayoutBase = itemView.findViewById(R.id.ll_it_base);
        mLayoutParent = itemView.findViewById(R.id.ln_layout);
        mLayoutBaseGroup = itemView.findViewById(R.id.ll_layout_group);

        rlView = itemView.findViewById(R.id.rl_view);
        rlError = itemView.findViewById(R.id.rl_layout_error);
        mLayoutDescription = itemView.findViewById(R.id.ll_description);
        // The description panel starts hidden; tapping rlView toggles it.
        mLayoutDescription.setVisibility(View.GONE);

        // Stays hidden until a bind finds an ItemTeste whose isMl() is true.
        ivMlIcon.setVisibility(View.GONE);

        // Listeners are attached once per holder; each lambda reads testeItem when clicked, so it
        // acts on whichever item was bound most recently.
        initComponents();
    }

    public void setSelectedTesteItem() {
        // Throws NullPointerException if called before onBindViewHolder has created the
        // user-option object.
        testeItemViewHolderUserOption.itemSelected();
    }

    public void unsetSelectedTesteItem(boolean unselectedWithDefaultValue) {
        testeItemViewHolderUserOption.itemUnselected(unselectedWithDefaultValue);
    }

    private void initComponents() {

        // Not gated by read-only mode; the whole TesteItem is sent as a Serializable extra and no
        // result is requested.
        ivLegenda.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), ActivityTesteDetalhes.class);
            intent.putExtra("testeitem.local_id", (Serializable) testeItem);
            getContext().startActivity(intent);
        });

        rlView.setOnClickListener(view -> {
            if (mLayoutDescription.getVisibility() == View.GONE) {
                mLayoutDescription.setVisibility(View.VISIBLE);
            } else {
                mLayoutDescription.setVisibility(View.GONE);
            }
        });

        ivCamera.setOnClickListener(view -> {
            // Read-only is checked here as well as by setReadonly disabling the icon, so the click
            // does nothing even if the view stays enabled.
            if (!isReadonly()) {

                // With no ResultadoTesteItem there is nothing to attach a photo to, so the tap is
                // ignored without a message.
                if (testeItem.resultadoTesteItem() == null) return;

                // Taken before the limit check because the max-reached message formats this count
                // into its text.
                int photoCount = UserSession.getTesteHelper().getFotoCounter();

                TesteHelper.ErrCodePicture canTakePicture = UserSession.getTesteHelper().canTakePicture();
                switch (canTakePicture) {
                    // The camera screen receives the result item plus the current, minimum and
                    // maximum photo counts from the session TesteHelper.
                    case ERRCODE_PICTURE_CAN_TAKE: {
                        Intent intent = new Intent(getContext(), CameraHelper.getCameraActivity());
                        intent.putExtra("camera.resultado_teste_item", testeItem.resultadoTesteItem());
                        intent.putExtra("camera.foto_counter", UserSession.getTesteHelper().getFotoCounter());
                        intent.putExtra("camera.min_fotos", UserSession.getTesteHelper().getMinFotos());
                        intent.putExtra("camera.max_fotos", UserSession.getTesteHelper().getMaxFotos());
                        ((Activity) getContext()).startActivityForResult(intent, ViewIds.ID_ANDROID_CAMERA);
                        break;
                    }
                    case ERRCODE_PICTURE_MAX_ITEMS_REACHED: {
                        String message = getContext().getString(R.string.teste_item_view_holder_photolimit_error_message);
                        Toasty.info(AppBase.getInstance(), String.format(message, photoCount), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Every other code from canTakePicture, not just a specific disabled code,
                    // shows the disabled message.
                    default: {
                        String message = getContext().getString(R.string.teste_item_view_holder_photolimit_disabled_message);
                        Toasty.info(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

            }
        });

        ivDraw.setOnClickListener(view -> {
            if (!isReadonly()) {

                if (testeItem.resultadoTesteItem() == null) return;

                int photoCount = UserSession.getTesteHelper().getFotoCounter();
                // Drawing uses the same canTakePicture check and photo counter as the camera, so
                // drawings are refused under the same limits as photos.
                TesteHelper.ErrCodePicture canTakePicture = UserSession.getTesteHelper().canTakePicture();
                switch (canTakePicture) {
                    case ERRCODE_PICTURE_CAN_TAKE: {
                        Intent intent = new Intent(getContext(), ActivityTesteDrawing.class);
                        intent.putExtra("drawing.resultado_teste_item", testeItem.resultadoTesteItem());
                        ((Activity) getContext()).startActivityForResult(intent, ViewIds.ID_ANDROID_DRAWING);
                        break;
                    }
                    case ERRCODE_PICTURE_MAX_ITEMS_REACHED: {
                        String message = getContext().getString(R.string.teste_item_view_holder_photolimit_error_message);
                        Toasty.info(AppBase.getInstance(), String.format(message, photoCount), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default: {
                        String message = getContext().getString(R.string.teste_item_view_holder_photolimit_disabled_message);
                        Toasty.info(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

            }
        });

        ivComentario.setOnClickListener(view -> {
            // No read-only check in the handler; the flag is passed to the comments screen along
            // with the local id and the adapter position.
            Intent intent = new Intent(getContext(), ActivityTesteComentarios.class);
            intent.putExtra("testeitem.local_id", testeItem.getLocalId());
            intent.putExtra("testeitem.readonly", isReadonly());
            intent.putExtra("testeitem.item_position", getAdapterPosition());
            ((Activity) getContext()).startActivityForResult(intent, ViewIds.ID_TESTE_TESTEITEM_COMENTARIOS);
        });

        ivReprovacao.setOnClickListener(view -> {
            if (!isReadonly()) {

                ResultadoTesteItem firstResultado = testeItem.resultadoTesteItem();
                Integer firstStatus = firstResultado != null ? firstResultado.getStatus() : null;
                // A missing result, or status 5, counts as no result, so rejection reasons cannot
                // be edited and an error toast appears instead.
                if ((firstStatus == null) || (firstStatus == 5)) {
                    String message = getContext().getString(R.string.teste_item_view_holder_noresult_error_message);
                    Toasty.error(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Safe to dereference because the check above returned when the result was null.
                long fieldTimestamp = testeItem.resultadoTesteItem().getFieldTimestamp();

                Intent intent = new Intent(getContext(), ActivityTesteMotivoReprovacao.class);
                intent.putExtra("motivoreprovacao.observacao.enabled", false);
                intent.putExtra("motivoreprovacao.remarks.enabled", true);
                intent.putExtra("motivoreprovacao.remarks.checking", true);
                intent.putExtra("motivoreprovacao.userdata", (Serializable) testeItem);
                intent.putExtra("motivoreprovacao.lista.allowEmptyList", true);

                // Two maps are built from the stored rejection rows sharing this result's field
                // timestamp: each reason maps to the list of its causes, and each reason with a
                // non-empty observation maps to its remarks. Rows with the same reason merge
                // through HashMap key equality; two observations "A" and "B" become "A", a
                // StringUtils.newLine() separator, then "B". A row with an empty observation adds
                // no remark but still creates a cause list.
                HashMap<MotivoReprovacao, List<Object>> motivoReprovacaoHashMap = new HashMap<>();
                HashMap<MotivoReprovacao, String> motivoReprovacaoRemarks = new HashMap<>();
                for (ResultadoTesteItemMotivoReprovacao rti : ResultadoTesteItemMotivoReprovacao.findRtimrByRtiFieldtimestamp(fieldTimestamp)) {
                    MotivoReprovacao m = rti.motivoReprovacao();
                    if (!TextUtils.isEmpty(rti.getObservacao())) {
                        if (!motivoReprovacaoRemarks.containsKey(m))
                            motivoReprovacaoRemarks.put(m, rti.getObservacao());
                        else {
                            motivoReprovacaoRemarks.put(m, motivoReprovacaoRemarks.get(m) + StringUtils.newLine() + rti.getObservacao());
                        }
                    }
                    if (!motivoReprovacaoHashMap.containsKey(m)) {
                        motivoReprovacaoHashMap.put(m, new LinkedList<>());
                    }
                    List<Object> temp = motivoReprovacaoHashMap.get(m);
                    for (ResultadoTesteItemMotivoReprovacaoCausa rms : rti.resultadoTesteItemMotivoReprovacaoCausas()) {
                        temp.add(rms.causa());
                    }
                    motivoReprovacaoHashMap.put(m, temp);
                }
                // Each map is attached only when non-empty, so the rejection screen sees an absent
                // extra rather than an empty map.
                if (!motivoReprovacaoHashMap.isEmpty())
                    intent.putExtra("motivoreprovacao.hash", motivoReprovacaoHashMap);
                if (!motivoReprovacaoRemarks.isEmpty())
                    intent.putExtra("motivoreprovacao.remarks.hash", motivoReprovacaoRemarks);
                ((Activity) getContext()).startActivityForResult(intent, ViewIds.ID_TESTEITEM_MOTIVO_REPROVACAO);
            }
        });

        // Runs while testeItem is still null, so it always posts GONE for the error panel.
        setError(false);
    }

    // ====================
    // data scope
    // ====================

    /**
     * Called when editing the form fields with the new object data
     */
    public void onBindViewHolder(final TesteItem data, final int position, final BlocoViewHolder blocoViewHolder, final ViewItemClickListener listener) {
        // Stores the enclosing block holder so updateBorderStatus can refresh it, then delegates
        // to the normal bind.
        this.mBlocoViewHolder = blocoViewHolder;
        onBindViewHolder(data, position, listener);
    }

    @Override
    public void onBindViewHolder(final TesteItem data, final int position, final ViewItemClickListener listener) {
        testeItem = data;

        // Removes the previous item's option view; without it a recycled row would stack one
        // option view per bind in mLayoutBase.
        invalidate();

        // Critical items tint the title's compound drawables red, others dark grey.
        ColorStateList colorStateList = ColorStateList.valueOf(testeItem.isCritico() ? ContextCompat.getColor(context, R.color.qs_red) : ContextCompat.getColor(context, R.color.qs_grey_700));
        TextViewCompat.setCompoundDrawableTintList(mTitle, colorStateList);

        // The option view is built from the read-only state at bind time; a later setReadonly does
        // not rebuild it until the next bind.
        testeItemViewHolderUserOption = TesteItemViewHolderUserOption.createViewUserOption(ActivityTeste.getInstance().getTesteListFragment(), this, testeItem, isReadonly());
        mLayoutBase.addView(testeItemViewHolderUserOption.getView());

        mTitle.setText(testeItem.getNome());

        // Only the bitmap at index 0 is used; with none the thumbnail is hidden so no image from a
        // previous item remains.
        Bitmap bitmap = testeItem.getBitmap(0);
        if (bitmap == null) {
            ivThumb.setVisibility(View.GONE);
        } else {
            ivThumb.setVisibility(View.VISIBLE);
            ivThumb.setImageBitmap(bitmap);
        }

        // The text is the name (or the no-description string when the name is null), two
        // StringUtils.newLine() separators, then the description.
        String description = String.format("%s%s%s",
                (testeItem.getNome() == null) ? getContext().getString(R.string.teste_item_view_holder_no_description) : testeItem.getNome(),
                StringUtils.newLine(), StringUtils.newLine());
        if (testeItem.getDescricao() != null) {
            // A description equal to the text "null" in any case is skipped, leaving only the name
            // and separators; a real null instead appends the no-description message.
            if (!testeItem.getDescricao().equalsIgnoreCase("null"))
                description += testeItem.getDescricao();
        } else {
            //mensagem amigavel e didatica da ausencia do campo descricao
            description += getContext().getString(R.string.teste_item_view_holder_no_description);
        }
        tvDescription.setText(description);

        // The listener captures data and position from this bind, and refreshes the border after
        // notifying the listener.
        mLayoutParent.setOnClickListener(view -> {
            if (listener != null) {
                listener.onItemClick(view, data, position, 0);
                updateBorderStatus();
            }
        });

        ItemTeste itemTeste = testeItem.itemTeste();
        // When itemTeste() is null the ML icon keeps whatever visibility it already had.
        if (itemTeste != null) {
            if (itemTeste.isMl()) {
                ivMlIcon.setVisibility(View.VISIBLE);
            } else {
                ivMlIcon.setVisibility(View.GONE);
            }
        }

        // Starts the counter, lock-background and border refreshes for the newly bound item.
        updateAll();
    }

    public void invalidate() {
        if (mLayoutBase.getChildCount() > 0) {
            mLayoutBase.removeAllViews();
        }
    }

    /**
     * Mandatory minimums come from the OpcaoResultado the current result points to. For example, 1
     * comment with a required 3 shows "1/3" on red; 0 comments with no requirement hides the
     * comment counter.
     */
    public void updateCounters() {

        CompletableFuture.runAsync(() -> {

            OpcaoResultado.ItensObrigatorios itensObrigatorios = null;
            OpcaoResultado opcaoResultado = null;

            ResultadoTesteItem resultadoTesteItem = testeItem.resultadoTesteItem();
            if (resultadoTesteItem != null) {
                try {
                    // An option is looked up only when the result has a status; any lookup
                    // exception is logged and treated as no option, which leaves the counters
                    // without minimums.
                    if (resultadoTesteItem.getStatus() != null) {
                        opcaoResultado = testeItem.tipoResultado().opcaoResultadoById(resultadoTesteItem.getOpcaoResultadoId());
                    }
                } catch (Exception ex) {
                    QLog.e(TesteItemViewHolder.class, ex);
                    opcaoResultado = null;
                }
            }
            itensObrigatorios = opcaoResultado != null ? opcaoResultado.getItensObrigatoriosConfig() : null;

            long commentCount = testeItem.comentarioCount();
            // Camera and drawing counters use different fotoCount arguments, and both values also
            // feed the photo-limit colour below.
            long photoCount1 = testeItem.fotoCount(0, 1);
            long photoCount2 = testeItem.fotoCount(2);
            long rejectCount = testeItem.motivoReprovacaoCount();

            OpcaoResultado.ItensObrigatorios finalItensObrigatorios = itensObrigatorios;

            // Counts are gathered off the UI thread; all view changes are posted back to the UI
            // thread.
            getView().post(() -> {

                // comentario
                mComentarioCounter.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);
                boolean comentarioStatus = false;
                String commentText = Long.toString(commentCount);
                if (finalItensObrigatorios != null && finalItensObrigatorios.getComentario() != null) {
                    commentText += "/" + finalItensObrigatorios.getComentario();
                    comentarioStatus = commentCount < finalItensObrigatorios.getComentario();
                    mComentarioCounter.setVisibility(View.VISIBLE);
                }
                mComentarioCounter.setText(commentText);
                updateTextViewCounterStatus(mComentarioCounter, comentarioStatus);

                // foto
                mCameraCounter.setVisibility(photoCount1 > 0 ? View.VISIBLE : View.GONE);
                boolean fotoStatus = false;
                String fotoText = Long.toString(photoCount1);
                if (finalItensObrigatorios != null && finalItensObrigatorios.getFoto() != null) {
                    fotoText += "/" + finalItensObrigatorios.getFoto();
                    fotoStatus = photoCount1 < finalItensObrigatorios.getFoto();
                    mCameraCounter.setVisibility(View.VISIBLE);
                }
                mCameraCounter.setText(fotoText);
                updateTextViewCounterStatus(mCameraCounter, fotoStatus);

                // desenho
                mDrawingCounter.setVisibility(photoCount2 > 0 ? View.VISIBLE : View.GONE);
                boolean desenhoStatus = false;
                String desenhoText = Long.toString(photoCount2);
                if (finalItensObrigatorios != null && finalItensObrigatorios.getDesenho() != null) {
                    desenhoText += "/" + finalItensObrigatorios.getDesenho();
                    desenhoStatus = photoCount2 < finalItensObrigatorios.getDesenho();
                    mDrawingCounter.setVisibility(View.VISIBLE);
                }
                mDrawingCounter.setText(desenhoText);
                updateTextViewCounterStatus(mDrawingCounter, desenhoStatus);

                // reprovacao
                mMotivoReprovacaoCounter.setVisibility(rejectCount > 0 ? View.VISIBLE : View.GONE);
                boolean motivoReprovacaoStatus = false;
                String motivoReprovacaoText = Long.toString(rejectCount);
                if (finalItensObrigatorios != null && finalItensObrigatorios.getMotivoReprovacao() != null) {
                    motivoReprovacaoText += "/" + finalItensObrigatorios.getMotivoReprovacao();
                    motivoReprovacaoStatus = rejectCount < finalItensObrigatorios.getMotivoReprovacao();
                    mMotivoReprovacaoCounter.setVisibility(View.VISIBLE);
                }
                mMotivoReprovacaoCounter.setText(motivoReprovacaoText);
                updateTextViewCounterStatus(mMotivoReprovacaoCounter, motivoReprovacaoStatus);

                // foto limite
                if (testeItem.isLimiteFotosEnabled()) {
                    int min = testeItem.getLimiteFotosMin();
                    mCameraCounter.setVisibility(View.VISIBLE);
                    // Setting a background drawable can replace a view's padding, so the right
                    // padding is read first and reapplied to all four sides.
                    int left = mCameraCounter.getPaddingRight();
                    int color = (min > (int) (photoCount1 + photoCount2)) ? R.drawable.shape_rect_red : R.drawable.shape_rect_blue;
                    mCameraCounter.setBackgroundResource(color);
                    mCameraCounter.setPadding(left, left, left, left);
                }

            });
        });

    }

    /**
     * Red when the required count is not met, blue otherwise, with the same padding reapplication
     * as the photo-limit block.
     */
    private void updateTextViewCounterStatus(TextView textView, boolean fail) {
        int i = textView.getPaddingRight();
        int color = fail ? R.drawable.shape_rect_red : R.drawable.shape_rect_blue;
        textView.setBackgroundResource(color);
        textView.setPadding(i, i, i, i);
    }

    public void setError(final boolean error) {

        // The error panel appears only for mandatory items; any other call hides it, and the
        // change is posted to the UI thread.
        if (error && testeItem != null && testeItem.isObrigatorio()) {
            view.post(() -> rlError.setVisibility(View.VISIBLE));
        } else {
            view.post(() -> rlError.setVisibility(View.GONE));
        }
    }

    @Override
    public TesteItem getData() {
        return testeItem;
    }

    public void updateAll() {
        // The three refreshes run independently: counters and border go to background threads,
        // while the lock refresh is posted straight to the UI thread.
        updateCounters();
        updateResultLocked();
        updateBorderStatus();
    }

    public void updateUI() {
        getView().post(() -> {
            // Skipped when no bind has created the option object yet.
            if (testeItemViewHolderUserOption != null) {
                testeItemViewHolderUserOption.updateUI();
            }
        });
    }

    public void updateResult() {
        getView().post(() -> {
            // Runs the full updateAll only when the option object exists, so before the first bind
            // nothing is refreshed.
            if (testeItemViewHolderUserOption != null) {
                testeItemViewHolderUserOption.updateUI();
                updateAll();
            }
        });
    }

    public void updateResultLocked() {
        getView().post(() -> {
            // Blocked items and externally read items both get the grey background; everything
            // else is white.
            boolean lockedOrReadOnly = testeItem.isBloqueado() || testeItem.isLeituraExterna();
            mLayoutBaseGroup.setBackgroundColor(ContextCompat.getColor(getView().getContext(), lockedOrReadOnly ? R.color.grey_10 : R.color.qs_white));
        });
    }

    public void updateBorderStatus() {

        CompletableFuture.runAsync(() -> {

            ResultadoTesteItem rti = testeItem.resultadoTesteItem();
            // With no result the border keeps its current colour, which after recycling may be the
            // previous item's colour.
            if (rti == null)
                return;

            try {
                view.post(() -> {
                    // The first matching state wins; if none matches, the border colour is left
                    // unchanged.
                    if (rti.isAprovado())
                        mBorder.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_approved));
                    else if (rti.isNeutro())
                        mBorder.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_neutral));
                    else if (rti.isReprovado())
                        mBorder.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_rejected));
                    else if (rti.isAprovadoRessalvas())
                        mBorder.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_partially_approved));
                    else if (rti.isUntestedSelected())
                        mBorder.setBackgroundColor(getContext().getResources().getColor(R.color.qs_item_unselected));
                });

                // Any visible error panel is cleared on each border refresh for an item that has a
                // result.
                setError(false);

                // The block holder update is posted to the UI thread with its own try, because the
                // outer try cannot catch exceptions thrown inside a posted runnable.
                if (mBlocoViewHolder != null) {
                    view.post(() -> {
                        try {
                            mBlocoViewHolder.update();
                        } catch (Exception ex) {
                            QLog.e(TesteItemViewHolder.class, ex);
                        }
                    });
                }

            } catch (Exception ex) {
                QLog.e(TesteItemViewHolder.class, ex);
            }
        });

    }

    // ====================
    // readonly scope
    // ====================

    @Override
    public void setReadonly(final boolean readonly) {
        // Only the camera, comment, drawing and rejection icons are disabled; the details icon and
        // the description toggle stay active.
        super.setReadonly(readonly);

        ivCamera.setEnabled(!readonly);
        ivComentario.setEnabled(!readonly);
        ivDraw.setEnabled(!readonly);
        ivReprovacao.setEnabled(!readonly);

    }

}
