/*
 * Shows the photos of the current test, read from UserSession's test helper, in a RecyclerView
 * laid out as a grid or a list, and lets the user rotate, duplicate, delete, tag, remark, edit and
 * attach rejection reasons to each one. A click in a view holder arrives as a numeric action code
 * and is stored in mSelectedFoto before it is dispatched. Actions that open another screen start
 * it for a result, and onActivityResult routes by request code to handlers that read
 * mSelectedFoto, save the change and refresh the adapter. update() loads the photos off the UI
 * thread, and onResume calls it unless hide() was called. readonly blocks every editing action and
 * hides the floating buttons.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.FotoViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CameraHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.BitmapUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.utils.StringUtils;
import br.com.lorbeno.qualitystorm.view.ActivityObservacao;
import br.com.lorbeno.qualitystorm.view.ActivityTesteDrawing;
import br.com.lorbeno.qualitystorm.view.ActivityTesteFotoDetails;
import br.com.lorbeno.qualitystorm.view.ActivityTesteFotoTag;
import br.com.lorbeno.qualitystorm.view.ActivityTesteMotivoReprovacao;
import br.com.lorbeno.qualitystorm.view.ViewIds;
import br.com.lorbeno.qualitystorm.view.widgets.BottomOffsetDecoration;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class TesteFotosFragment extends Fragment  {

    //region :: vars...

    private boolean mIsHide = false;
    /**
     * Gates every editing action in this fragment. onCreateView also ORs in the test's closed
     * state and hands the value to the adapter, so calling setReadonly after the view is built
     * still gates the actions here, but it does not change the adapter or the buttons.
     */
    private boolean readonly = false;
    private View vwFragment;
    private RecyclerView mRecyclerView;
    public SimpleListAdapter<Foto> mAdapter;
    /**
     * Set by the item click listener before any action runs, and read later by the popup menu
     * actions and the result handlers. Those paths only work on the photo that was last clicked.
     */
    private Foto mSelectedFoto = null;
    private RelativeLayout mLnPgbar;
    private FloatingActionButton fbCamera;
    private FloatingActionButton fbDraw;
    /**
     * Copy of the image handed to the photo editor. It is kept so onActivityResultDSPhotoEditor
     * can delete it once the editor returns.
     */
    private File mTempImageFileForEdition = null;

    //endregion

    //region :: Constructors && newInstance

    public TesteFotosFragment() { }

    public static TesteFotosFragment newInstance() {
        return new TesteFotosFragment();
    }

    //endregion

    //region :: Properties...

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_fotos_title);
    }

    //endregion

    //region :: Fragment methods...

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 9 = photo tag, 19 = remark, 16 = rejection reasons, 5 = drawing, 20 = photo editor
        if (requestCode == ViewIds.ID_TESTE_FOTO_TAG) {

            if (resultCode == Activity.RESULT_OK) {
                // The tag screen can change photo order, so the stored order is recomputed before
                // the redraw. The adapter's sorter compares ordem values.
                Foto.reorder(UserSession.getTesteHelper().getTeste());
                mAdapter.notifyDataSetChanged();
            }

        } else if (requestCode == ViewIds.ID_OBSERVACAO) {
            if (resultCode == Activity.RESULT_OK) {
                onActivityResultObservacao(data);
            }
        } else if (requestCode == ViewIds.ID_TESTEITEM_MOTIVO_REPROVACAO) {
            if (resultCode == Activity.RESULT_OK) {
                // The handler returns false when no data came back or saving threw, and in that
                // case no redraw happens.
                if (onActivityResultTesteItemMotivoReprovacao(data)) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }  else if (requestCode == ViewIds.ID_ANDROID_DRAWING) {
            if (resultCode == Activity.RESULT_OK) {
                // The drawing screen's result data is not read here. The adapter is only redrawn.
                mAdapter.notifyDataSetChanged();
            }
        }   else if (requestCode == ViewIds.ID_DSPHOTOEDITOR) {
            if (resultCode == Activity.RESULT_OK) {
                // This handler returns true on every path, so any OK result from the editor
                // redraws the list.
                if (onActivityResultDSPhotoEditor(data)) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // hide() sets this flag and update() clears it, so a hidden fragment does not reload its
        // photos each time it resumes.
        if (!mIsHide) {
            update();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vwFragment = inflater.inflate(R.layout.fragment_teste_fotos, null);

        fbCamera = vwFragment.findViewById(R.id.fb_camera);
        fbDraw = vwFragment.findViewById(R.id.fb_draw);

        mRecyclerView = vwFragment.findViewById(R.id.recyclerView);
        mLnPgbar = vwFragment.findViewById(R.id.ln_progressbar);

        // This grid is replaced a few lines below, when the click on the grid or list button is
        // replayed from the saved gallery mode.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), AndroidUtils.getGridSpanCount(getActivity()));
        mRecyclerView.setLayoutManager(layoutManager);

        final RelativeLayout toolbar = vwFragment.findViewById(R.id.rl_recyclerview_toolbar);
        // The toolbar starts hidden. Its toggle gives the floating buttons the opposite
        // visibility: when the toolbar is VISIBLE the buttons are GONE, and when it is GONE they
        // are VISIBLE.
        toolbar.setVisibility(View.GONE);
        final Button btExpandableToolbar = vwFragment.findViewById(R.id.bt_expandable_toolbar);
        btExpandableToolbar.setOnClickListener(v -> {
            toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE
                    ? View.GONE
                    : View.VISIBLE);
            setFabButtonsVisibility(toolbar.getVisibility() == View.VISIBLE
                    ? View.GONE
                    : View.VISIBLE);
        });

        // A closed test forces read-only here, whatever setReadonly set. This must run before the
        // adapter is built, because the adapter receives the flag.
        readonly |= UserSession.getTesteHelper().getTeste().isEncerrado();
        if (readonly) {
            setFabButtonsVisibility(View.GONE);
        }

        final Button btTable = vwFragment.findViewById(R.id.im_table_view);
        btTable.setOnClickListener(v -> {

            // grid mode
            AppPreferences.setImageGaleryMode(0);
            GridLayoutManager layoutManager1 = new GridLayoutManager(getActivity(), AndroidUtils.getGridSpanCount(getActivity()));
            // Clears decorations so the bottom offset added in list mode does not carry into the
            // grid.
            for (int i = 0; i < mRecyclerView.getItemDecorationCount(); i++) {
                mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(i));
            }
            mRecyclerView.setLayoutManager(layoutManager1);
        });

        final Button btLine = vwFragment.findViewById(R.id.im_line_view);
        btLine.setOnClickListener(v -> {

            // list mode
            AppPreferences.setImageGaleryMode(1);
            LinearLayoutManager layoutManager1 = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager1);
            // After the loop below clears existing decorations, one BottomOffsetDecoration built
            // with 260 is added, so switching into list mode again does not stack offsets.
            BottomOffsetDecoration bottomOffsetDecoration = new BottomOffsetDecoration((int) 260.0F);

            for (int i = 0; i < mRecyclerView.getItemDecorationCount(); i++) {
                mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(i));
            }

            mRecyclerView.addItemDecoration(bottomOffsetDecoration);
        });

        // default
        if (AppPreferences.getImageGaleryMode() == 0) {
            // performClick runs the listener at once, so the layout and decorations are set before
            // the adapter is attached. It also writes the same mode value back to the preferences.
            btTable.performClick();
        } else {
            btLine.performClick();
        }

        // The adapter starts with an empty list. Photos arrive through update(), and the Filter
        // below matches them by the text of their test item.
        mAdapter = new SimpleListAdapter<>(
                getActivity(),
                new LinkedList<>(),
                FotoViewHolder.class,
                readonly,
                new Filter() {
                    @Override
                    protected Filter.FilterResults performFiltering(CharSequence constraint) {
                        // android.widget.Filter runs this on a worker thread. Each run filters the
                        // test's full photo list, not the adapter's current items, so filters do
                        // not narrow cumulatively. An empty constraint matches every photo,
                        // because every string contains "".
                        String filterString = constraint.toString().toLowerCase();
                        Filter.FilterResults results = new Filter.FilterResults();
                        List<Foto> fotos = UserSession.getTesteHelper().getTeste().fotos();
                        List<Foto> filteredList = new LinkedList<>();
                        for(int i = 0; i < fotos.size(); i++) {
                            ResultadoTesteItem rti = fotos.get(i).resultadoTesteItem();
                            // A photo without a result item or test item is matched against this
                            // label instead. Typing part of the label therefore lists the unlinked
                            // photos.
                            String testItem = getString(R.string.fragment_fotos_noresultlink_text);
                            if (rti != null && (rti.testeItem() != null)) {
                                testItem = rti.testeItem().toString();
                            }
                            if (testItem.toLowerCase().contains(filterString)) {
                                filteredList.add(fotos.get(i));
                            }
                        }
                        results.values = filteredList;
                        results.count = filteredList.size();
                        return results;
                    }

                    @Override
                    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                        List<Foto> fotos;
                        fotos = (List<Foto>) results.values;
                        // Filter delivers this on the UI thread. It replaces the adapter's shown
                        // items with the matches.
                        mAdapter.setFilteredItems(fotos);
                        mAdapter.notifyDataSetChanged();
                    }
                });

        // Orders photos by ascending ordem. For example, 2 against 5 compares negative, so 2 comes
        // first. If either ordem is null the pair compares as equal (0).
        mAdapter.setSorter((foto1, foto2) -> {
            int compare = 0;
            if (foto1.getOrdem() != null && foto2.getOrdem() != null) {
                compare = foto1.getOrdem().compareTo(foto2.getOrdem());
            }
            return compare;
        });

        // Reloads the stored photo by local id and copies its ordem onto the adapter's instance.
        // This lets a stored reorder show up without replacing the items.
        mAdapter.setUpdater(item -> {
            Foto foto = Foto.findByLocalId(Foto.class, item.getLocalId());
            item.setOrdem(foto.getOrdem());
        });

        mRecyclerView.setAdapter(mAdapter);

        // Every click first records the item, because the popup actions (remark, edit) and the
        // result handlers work only on mSelectedFoto.
        mAdapter.addViewItemClickListener((SimpleViewHolder.ViewItemClickListener<Foto>) (view, item, position, viewAction) -> {
            mSelectedFoto = item;
            switch (viewAction) {

                case 6: // rotate
                    rotate(item, position);
                    break;
                case 3: // duplicate
                    duplicate(item);
                    break;
                case 1: // delete
                    delete(item);
                    break;
                case 2: // tag
                    callActivityTesteFotoTag(item);
                    break;
                case 4: // rejection reasons
                    callActivityTesteMotivoReprovacao(item);
                    break;
                case 5: // options popup
                    showPopupMenu(view, item, position);
                    break;
                case 0: // fullscreen
                    callActivityTesteFotoDetails(item);
                    break;
                default:
                    break;

            }

        });

        fbCamera.setOnClickListener(view -> {
            callActivityCamera();
        });

        fbDraw.setOnClickListener(view -> {
            callActivityDraw();
        });

        // The progress bar stays hidden until update() shows it while loading.
        showProgress(false);
        return vwFragment;

    }

    /**
     * Null-checked, so a call before onCreateView has found the buttons does nothing.
     */
    private void setFabButtonsVisibility(int visibility) {
        if (fbCamera != null) {
            fbCamera.setVisibility(visibility);
        }
        if (fbDraw != null) {
            fbDraw.setVisibility(visibility);
        }
    }

    //endregion

    //region :: Public methods... update()

    public void update() {

        // Clearing the flag undoes hide(). The photo list is read on the common ForkJoinPool,
        // which runAsync uses by default, and is then handed to the adapter and the progress bar
        // on the UI thread.
        mIsHide = false;
        showProgress(true);

        CompletableFuture.runAsync(() -> {
            final List<Foto> fotos = UserSession.getTesteHelper().getTeste().fotos();
            getActivity().runOnUiThread(() -> {
                mAdapter.setFilteredItems(fotos);
                showProgress(false);
            });
        });

    }

    //endregion

    //region :: Public methods... hide()

    public void hide() {

        // Only sets the flag. The next onResume skips its reload until update() is called again.
        mIsHide = true;

    }

    private void showProgress(boolean flag) {

        mLnPgbar.setVisibility(
                flag
                        ? View.VISIBLE
                        : View.GONE);

    }

    //endregion

    //region :: Private methods... onActivityResultDSPhotoEditor()

    private boolean onActivityResultDSPhotoEditor(Intent data) {

        // Reads the edited image from the returned URI and replaces the selected photo's bytes. It
        // then clears the id, marks the photo for sync and saves it, the same steps rotate takes
        // after changing the bytes. An IOException is logged, and the returned temp file is still
        // deleted.
        if (data != null) {

            File tempBitmapFile = FileUtils.getFileFromUri(data.getData());
            try (
                    FileInputStream bitmapAsStream = new FileInputStream(tempBitmapFile)) {
                if (mSelectedFoto != null) {
                    mSelectedFoto.setBytes(bitmapAsStream);
                    mSelectedFoto.setSource(Foto.SOURCE_ANDROID_DRAWING);
                    mSelectedFoto.setId(null);
                    mSelectedFoto.setSincronizar(true);
                    mSelectedFoto.update();
                }
            } catch (IOException ex) {
                QLog.e(TesteFotosFragment.class, ex);
            }

            FileUtils.forceDelete(tempBitmapFile);

        }

        // Deletes the copy made in callDSPhotoEditor, whether or not the editor returned data.
        if (mTempImageFileForEdition != null) {
            FileUtils.forceDelete(mTempImageFileForEdition);
        }
        return true;

    }

    //endregion

    //region :: Private methods... onActivityResultTesteItemMotivoReprovacao()

    private boolean onActivityResultTesteItemMotivoReprovacao(Intent data) {

        // Missing extras default to an empty remark and an empty remarks map. A missing reason map
        // means the user kept no reasons, because callActivityTesteMotivoReprovacao also omits it
        // when empty. This assumes mSelectedFoto has a result item, which the launcher checks
        // before opening the screen.
        boolean success = false;
        if (data != null) {
            String observacao = data.hasExtra("motivoreprovacao.observacao")
                    ? data.getStringExtra("motivoreprovacao.observacao")
                    : "";
            HashMap<MotivoReprovacao, List<Causa>> motivosReprovacao = data.hasExtra("motivoreprovacao.hash")
                    ? (HashMap<MotivoReprovacao, List<Causa>>) data.getSerializableExtra("motivoreprovacao.hash")
                    : null;
            HashMap<MotivoReprovacao, String> remarks = data.hasExtra("motivoreprovacao.remarks.hash")
                    ? (HashMap<MotivoReprovacao, String>) data.getSerializableExtra("motivoreprovacao.remarks.hash")
                    : new HashMap<>();
            // foto deve ser selecionado
            if (motivosReprovacao != null) {
                try {
                    bindTesteItemAndFotoAndMotivoReprovacaoAndCausa(mSelectedFoto.resultadoTesteItem().testeItem(), mSelectedFoto, motivosReprovacao, remarks, observacao);
                } catch (Exception ex) {
                    QLog.e(TesteFotosFragment.class, ex);
                    // A failed save returns false, so onActivityResult skips the redraw.
                    return success;
                }
            } else {
                // With no reasons returned, every stored reason row linking this photo to its
                // result item is deleted.
                ResultadoTesteItemMotivoReprovacao.deleteRtimrAndFoto(mSelectedFoto.resultadoTesteItem().getFieldTimestamp(), mSelectedFoto.getFieldTimestamp());
            }
            success = true;
        }
        return success;
    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    private void showErrorMessage(String message) {
        getActivity().runOnUiThread(() -> Toasty.error(getActivity(), message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Requires the item's result. Without one it saves nothing and returns false. With reasons
     * present and no result option chosen, it tries to mark the item as rejected both before and
     * after the rows are written. It deletes the photo's existing reason rows, then inserts one
     * row per reason with that reason's remark and its causes.
     */
    private boolean bindTesteItemAndFotoAndMotivoReprovacaoAndCausa(TesteItem item, Foto foto, HashMap<MotivoReprovacao, List<Causa>> motivoReprovacaoListHash, HashMap<MotivoReprovacao, String> remarks, String observacao) {

        boolean success = true;
        ResultadoTesteItem rti = item.resultadoTesteItem();
        if (rti != null) {
            if (!motivoReprovacaoListHash.isEmpty() && rti.getOpcaoResultadoId() == null) {
                TesteHelper.trySetTesteItemAsReprovado(item);
            }
            // Deleting first makes a save replace the old set rather than add to it. For example,
            // a reason the user unchecked loses its row.
            ResultadoTesteItemMotivoReprovacao.deleteRtimrAndFoto(rti.getFieldTimestamp(), foto.getFieldTimestamp());
            if (!motivoReprovacaoListHash.isEmpty()) {
                for (MotivoReprovacao motivoReprovacao : motivoReprovacaoListHash.keySet()) {
                    ResultadoTesteItemMotivoReprovacao rtimr = new ResultadoTesteItemMotivoReprovacao();
                    rtimr.setTesteLocalId(item.getTesteLocalId());
                    rtimr.setFotoFieldtimestamp(foto.getFieldTimestamp());
                    // Each reason gets its own remark, or null when the user wrote none for it.
                    rtimr.setObservacao(remarks.containsKey(motivoReprovacao) ? remarks.get(motivoReprovacao) : null);
                    rtimr.setResultadoTesteItemFieldtimestamp(rti.getFieldTimestamp());
                    rtimr.setMotivoReprovacaoId(motivoReprovacao.getId());
                    // Millisecond clock value, moved forward so that no two rows share it.
                    rtimr.setFieldTimestamp(ResultadoTesteItemMotivoReprovacao.nextFieldTimestamp());
                    rtimr.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
                    rtimr.setCausas(motivoReprovacaoListHash.get(motivoReprovacao));
                }
                if (rti.getOpcaoResultadoId() == null) {
                    TesteHelper.trySetTesteItemAsReprovado(item);
                }
            }
        } else {
            success = false;
        }
        return success;
    }

    //endregion

    //region :: Private methods... onActivityResultObservacao()

    private void onActivityResultObservacao(Intent data) {

        // Runs only when a photo is selected and the remark extra is present. A null string is
        // ignored, while an empty string is saved and clears the remark.
        if (mSelectedFoto != null && data.hasExtra("observacao.texto")) {

            String observacao =  data.getStringExtra("observacao.texto");

            if (observacao != null) {
                mSelectedFoto.setObservacao(observacao);
                mSelectedFoto.setSincronizar(true);
                mSelectedFoto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
            }

        }

    }

    //endregion

    //region :: Private methods... showPopupMenu() >> delete()

    private void showPopupMenu(View view, final Foto foto, final int position) {

        // Rotate gets the photo and position directly. Remark and edit act on mSelectedFoto, which
        // the click that opened this menu set. The listener returns true for every item, marking
        // the click as handled.
        PopupMenu popup = new PopupMenu(getContext(), view);

        popup.setOnMenuItemClickListener(menuItem -> {

            switch (menuItem.getItemId()) {

                case R.id.menuitem_foto_rotacao:
                    rotate(foto, position);
                    break;

                case R.id.menuitem_foto_observacao:
                    callActivityObservacao();
                    break;

                case R.id.menuitem_foto_edicao:
                    callDSPhotoEditor();
                    break;
            }

            return true;
        });

        popup.inflate(R.menu.menu_fotoviewholder_popup);
        popup.show();

    }

    /**
     * Only the local id is passed. An OK result makes onActivityResult recompute the photo order.
     */
    private void callActivityTesteFotoTag(Foto foto) {

        if (!readonly) {
            Intent intent = new Intent(getActivity(), ActivityTesteFotoTag.class);
            intent.putExtra("foto.local_id", foto.getLocalId());
            startActivityForResult(intent, ViewIds.ID_TESTE_FOTO_TAG);
        }

    }

    /**
     * Opens the camera only when the helper reports a picture can be taken. It is started without
     * a result code, so new photos reach the list through onResume calling update() when this
     * fragment resumes.
     */
    private void callActivityCamera() {

        final int fotoCounter = UserSession.getTesteHelper().getFotoCounter();
        final TesteHelper.ErrCodePicture errCodePicture = UserSession.getTesteHelper().canTakePicture();

        if (errCodePicture == TesteHelper.ErrCodePicture.ERRCODE_PICTURE_CAN_TAKE) {
            Intent intent = new Intent(getContext(), CameraHelper.getCameraActivity());
            intent.putExtra("camera.foto_counter", fotoCounter);
            intent.putExtra("camera.min_fotos", UserSession.getTesteHelper().getMinFotos());
            intent.putExtra("camera.max_fotos", UserSession.getTesteHelper().getMaxFotos());
            startActivity(intent);
        } else if (errCodePicture == TesteHelper.ErrCodePicture.ERRCODE_PICTURE_MAX_ITEMS_REACHED) {
            String message = getString(R.string.fragment_fotos_photolimit_error_message);
            // The current count is passed as a string argument to String.format. For example, a
            // count of 10 is formatted into the limit message as "10".
            Toasty.info(AppBase.getInstance(), String.format(message, Integer.toString(fotoCounter)), Toast.LENGTH_SHORT).show();
        } else {
            // Every other error code shows the message that taking photos is disabled.
            String message = getContext().getString(R.string.teste_item_view_holder_photolimit_disabled_message);
            Toasty.info(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Applies the same photo-limit check as the camera, but starts the screen for a result so
     * onActivityResult can redraw the list. The counter is used only in the limit message.
     */
    private void callActivityDraw() {

        final int fotoCounter = UserSession.getTesteHelper().getFotoCounter();
        final TesteHelper.ErrCodePicture errCodePicture = UserSession.getTesteHelper().canTakePicture();

        if (errCodePicture == TesteHelper.ErrCodePicture.ERRCODE_PICTURE_CAN_TAKE) {
            Intent intent = new Intent(getContext(), ActivityTesteDrawing.class);
            startActivityForResult(intent, ViewIds.ID_ANDROID_DRAWING);
        } else if (errCodePicture == TesteHelper.ErrCodePicture.ERRCODE_PICTURE_MAX_ITEMS_REACHED) {
            String message = getString(R.string.fragment_fotos_photolimit_error_message);
            Toasty.info(AppBase.getInstance(), String.format(message, Integer.toString(fotoCounter)), Toast.LENGTH_SHORT).show();
        } else {
            String message = getContext().getString(R.string.teste_item_view_holder_photolimit_disabled_message);
            Toasty.info(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Copies the photo's file to a temp file so the editor works on a copy, and stores it for
     * deletion when the result arrives. Any failure is logged and the editor is not opened. This
     * fragment is passed so the editor's result can come back to onActivityResult.
     */
    private void callDSPhotoEditor() {

        if (!readonly) {

            if (mSelectedFoto != null) {

                File imageFile = mSelectedFoto.getBitmapFile();

                try {
                    mTempImageFileForEdition = FileUtils.writeTemp(FileUtils.getInputStream(imageFile));
                    Uri tempImageUri = Uri.fromFile(mTempImageFileForEdition);
                    IntentUtils.callDSPhotoEditorFromFragment(getContext(), this, tempImageUri);
                } catch (Exception ex) {
                    QLog.e(ActivityTesteFotoDetails.class, ex);
                }

            }

        }

    }

    /**
     * Passes the title, subtitle, hint and current remark. The edited text comes back through
     * onActivityResultObservacao.
     */
    private void callActivityObservacao() {

        if (!readonly) {

            String titulo = getString(R.string.activity_teste_page_photo_observacao_title);
            String subtitulo = getString(R.string.activity_teste_page_photo_observacao_subtitle);
            String observacaoTextoHint = getString(R.string.activity_teste_page_photo_observacao_hint);
            String observacaoTexto = mSelectedFoto.getObservacao();
            Intent intent = new Intent(getView().getContext(), ActivityObservacao.class);
            intent.putExtra("observacao.titulo", titulo);
            intent.putExtra("observacao.subtitulo", subtitulo);
            intent.putExtra("observacao.texto.hint", observacaoTextoHint);
            intent.putExtra("observacao.texto", observacaoTexto);
            startActivityForResult(intent, ViewIds.ID_OBSERVACAO);

        }

    }

    /**
     * Opens only when the photo is linked to a result item, otherwise an error toast is shown.
     * When called from the click listener, foto and mSelectedFoto are the same object.
     */
    private void callActivityTesteMotivoReprovacao(Foto foto) {

        if (!readonly) {

            if (mSelectedFoto.resultadoTesteItem() != null) {
                Intent intent = new Intent(getActivity(), ActivityTesteMotivoReprovacao.class);
                intent.putExtra("motivoreprovacao.observacao.enabled", false);
                intent.putExtra("motivoreprovacao.remarks.enabled", true);
                intent.putExtra("motivoreprovacao.remarks.checking", true);
                HashMap<MotivoReprovacao, List<Causa>> motivoReprovacaoListHash = new HashMap<>(); // causas grouped by motivo reprovacao
                HashMap<MotivoReprovacao, String> remarks = new HashMap<>();
                // Rebuilds the photo's stored reasons for the screen. Causes from several rows
                // with the same reason go into one list, and their remarks are joined with
                // newlines. For example, two rows for reason A with remarks "x" and "y" give A the
                // remark "x", a newline, then "y".
                List<ResultadoTesteItemMotivoReprovacao> rtimrs = ResultadoTesteItemMotivoReprovacao.findRtimrByFotoFieldtimestamp(foto.getFieldTimestamp());
                for (ResultadoTesteItemMotivoReprovacao rtimr : rtimrs) {
                    MotivoReprovacao motivo = rtimr.motivoReprovacao();
                    if (!TextUtils.isEmpty(rtimr.getObservacao())) {
                        if (!remarks.containsKey(motivo)) {
                            remarks.put(motivo, rtimr.getObservacao());
                        } else {
                            remarks.put(motivo, remarks.get(motivo) + StringUtils.newLine() + rtimr.getObservacao());
                        }
                    }
                    if (!motivoReprovacaoListHash.containsKey(motivo)) {
                        motivoReprovacaoListHash.put(motivo, new LinkedList<>());
                    }
                    List<Causa> causas = motivoReprovacaoListHash.get(motivo);
                    for (ResultadoTesteItemMotivoReprovacaoCausa rtimrc : rtimr.resultadoTesteItemMotivoReprovacaoCausas()) {
                        causas.add(rtimrc.causa());
                    }
                    motivoReprovacaoListHash.put(motivo, causas);
                }
                // Empty maps are left out. When the screen returns no reason map, the result
                // handler treats it as having no reasons and deletes the stored ones.
                if (!motivoReprovacaoListHash.isEmpty()) {
                    intent.putExtra("motivoreprovacao.hash", motivoReprovacaoListHash);
                }
                if (!remarks.isEmpty()) {
                    intent.putExtra("motivoreprovacao.remarks.hash", remarks);
                }
                startActivityForResult(intent, ViewIds.ID_TESTEITEM_MOTIVO_REPROVACAO);
            } else {
                showErrorMessage(getActivity().getString(R.string.teste_foto_tag_fragment_notestitem_message));
            }

        }

    }

    /**
     * Passes the readonly flag to the details screen. It is started without a result code, so any
     * change shows through update() on resume.
     */
    private void callActivityTesteFotoDetails(Foto foto) {

        if (foto != null) {

            Intent intent = new Intent(getContext(), ActivityTesteFotoDetails.class);
            intent.putExtra(ActivityTesteFotoDetails.PARAM_FOTO_LOCAL_ID, foto.getLocalId());
            intent.putExtra(ActivityTesteFotoDetails.PARAM_FOTO_READONLY, readonly);
            startActivity(intent);

        }

    }

    /**
     * Runs only when the stored image has bytes. It rotates the bitmap by 90 and saves the
     * compressed result as new bytes, then clears the id and marks the photo for sync. Only a
     * holder still on screen at position is reloaded. A holder scrolled out of view gets no reload
     * here, and any exception is logged.
     */
    private void rotate(Foto foto, int position) {

        if (!readonly) {

            FotoImagem fotoImagem = foto.fotoImagem();
            if (fotoImagem != null && fotoImagem.getImagem() != null && fotoImagem.getImagem().length > 0) {
                Bitmap source = foto.getBitmap();
                Bitmap target = BitmapUtils.createBitmap(source, source.getWidth(), source.getHeight(), 90);
                if (target != null) {
                    try {
                        InputStream inputStream = FileUtils.getInputStream(BitmapUtils.compress(target));
                        foto.setBytes(inputStream);
                        foto.setId(null);
                        foto.setSincronizar(true);
                        foto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
                        RecyclerView.ViewHolder vh = mRecyclerView.findViewHolderForAdapterPosition(position);
                        if (vh != null && vh instanceof FotoViewHolder) {
                            FotoViewHolder fvh  = (FotoViewHolder) vh;
                            if (fvh != null) {
                                fvh.reloadBitmap();
                            }
                        }
                    } catch (Exception ex) {
                        QLog.e(TesteFotosFragment.class, ex);
                    }
                }
            }

        }

    }

    /**
     * When the clone succeeds, the order is recomputed before the copy is appended, so the sorter
     * sees current ordem values. A null clone shows an error toast.
     */
    private void duplicate(Foto foto) {

        if (!readonly) {

            Foto copia = Foto.clone(foto);

            if (copia != null) {
                Foto.reorder(UserSession.getTesteHelper().getTeste());
                mAdapter.appendItem(copia);
                mAdapter.notifyDataSetChanged();
                String message = getString(R.string.fragment_fotos_duplicate_success_text);
                Toasty.success(getContext(), message, Toast.LENGTH_SHORT).show();
            } else {
                String message = getString(R.string.fragment_fotos_duplicate_error_text);
                showErrorMessage(message);
            }

        }

    }

    /**
     * Deletes from storage and from the adapter at once, with no confirmation step.
     */
    private void delete(Foto foto) {

        if (!readonly) {
            Foto.delete(foto);
            mAdapter.removeItem(foto);
            mAdapter.notifyDataSetChanged();
        }

    }

    //endregion

}
