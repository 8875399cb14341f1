/*
 * Stores a photo's metadata as an ORM row in the "fotos" table, while the image bytes live in a
 * separate FotoImagem row linked through fotoImagemLocalId. Image reads go through a disk cache of
 * a full-size file and a "thumb_" thumbnail, both named from fieldTimestamp and generated on
 * demand from the FotoImagem bytes by BitmapUtils. setBytes clears the cache, stores the new
 * bytes, then rebuilds both cache files, so writes must go through it to keep the files in step.
 * The static create, clone and delete helpers persist a photo and then, for clone and delete, call
 * reorder to renumber ordem across the photos of its Teste.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.graphics.Bitmap;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTable;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTableColumn;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.utils.BitmapUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

@TableAttribute(name = Foto.TABLE_NAME)
@TraceableTable(models = TracedModel.ModelId.FOTO)
public class Foto extends ORMEntity {
    static final String TABLE_NAME = "fotos";

    /**
     * Pieces of the cache file names built by getFilename.
     */
    private static final String THUMB_FILENAME_PREFIX = "thumb_";
    private static final String FILENAME_EXT = ".jpg";

    /**
     * Values for source; getSource reports a null source as SOURCE_ANDROID_CAMERA.
     */
    public static final int SOURCE_ANDROID_CAMERA = 0;
    public static final int SOURCE_WEB = 1;
    public static final int SOURCE_ANDROID_DRAWING = 2;

    /**
     * Values for device; create always stamps DEVICE_ANDROID.
     */
    public static final int DEVICE_OTHER = -1;
    public static final int DEVICE_ANDROID = 0;
    public static final int DEVICE_IOS = 1;
    public static final int DEVICE_WEB = 2;

    /**
     * Field ids that tag traced columns through TraceableTableColumn, as on observacao and
     * resultadoTesteItemFieldTimestamp below.
     */
    public static final int TRACE_FIELD_ID_MOTIVO_REPROVACAO_ID = 1;
    public static final int TRACE_FIELD_ID_OBSERVACAO = 3;
    public static final int TRACE_FIELD_ID_RESULTADO_TESTE_ITEM_FIELD_TIMESTAMP = 4;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "teste_id")
    private Integer testeId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "teste_local_id", mustSync = true, syncClass = Teste.class)
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "resultado_teste_item_id")
    private Integer resultadoTesteItemId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "resultado_teste_item_local_id", mustSync = true, syncClass = ResultadoTesteItem.class)
    private Integer resultadoTesteItemLocalId;

    @TableColumnAttribute(dataType = ORMDataType.LONG, isNullable = true, name = "resultado_teste_item_field_timestamp", mustSync = true, syncClass = ResultadoTesteItem.class)
    @TraceableTableColumn(fieldId = TRACE_FIELD_ID_RESULTADO_TESTE_ITEM_FIELD_TIMESTAMP)
    private Long resultadoTesteItemFieldTimestamp;

    /**
     * Local id of the FotoImagem row holding this photo's bytes, set by setBytes when no such row
     * exists yet; while null, isFotoImagemEmpty reports true.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "fotos_imagens_local_id")
    private Integer fotoImagemLocalId;

    /**
     * create always writes the literal "sqlite.blob" here; the image itself is read from
     * FotoImagem, not from this value.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "path")
    private String path;

    /**
     * Display position; create starts it at 0 and reorder renumbers it from 1.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "ordem")
    private Integer ordem;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "taken_at")
    private String takenAt;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "pos_lat")
    private String posLat;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "pos_long")
    private String posLong;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "device")
    private Integer device;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "source")
    private Integer source;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "user_id")
    private Integer userId;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "sincronizar")
    private Boolean sincronizar;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "observacao")
    @TraceableTableColumn(fieldId = TRACE_FIELD_ID_OBSERVACAO)
    private String observacao;

    /**
     * Defaults to the creation time in milliseconds and doubles as the key for the cache file
     * names, the mlFotos join and the deletes in ResultadoTesteItemMotivoReprovacao.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp", mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    /**
     * clone sets this to the fieldTimestamp of the photo it copied from.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp_origem", mustSync = true)
    private Long fieldTimestampOrigem;

    /**
     * Returns null without inserting anything when BitmapUtils cannot produce the image, and
     * returns null after logging on IOException.
     */
    public static Foto create(File source, Integer userId, int sourceCode) {
        Foto foto = null;
        try {
            foto = new Foto();
            foto.setPath("sqlite.blob");
            foto.setSincronizar(true);
            foto.setOrdem(0);
            foto.setTakenAt(DateUtils.nowIsoDateTime());
            foto.setDevice(DEVICE_ANDROID);
            foto.setPosLat("");
            foto.setPosLong("");
            foto.setSource(sourceCode);
            foto.setUserId(userId);

            // The destination is this photo's own full-size cache path, derived from the
            // fieldTimestamp just assigned by the constructor.
            File destination = new File(foto.getFilename(false));
            InputStream is = BitmapUtils.create(source, destination);
            if (is == null) {
                return null;
            }

            // setBytes runs before insert so the new FotoImagem local id is already in
            // fotoImagemLocalId when the row is written.
            foto.setBytes(is);
            foto.insert(TracedModel.Trigger.TRIGGERED_BY_USER);
            FirebaseHelper.Analytics.logTesteAddPictureTaken(foto);

            return foto;

        } catch (IOException ieo) {
            QLog.e(Foto.class, ieo);
        }
        return null;
    }

    /**
     * Copies a photo that has image bytes into a new row with its own fieldTimestamp and
     * FotoImagem, then renumbers the Teste; returns null when the source has no image, creation
     * fails, the update changes no rows, or IO fails.
     */
    public static Foto clone(Foto sourceFoto) {
        try {
            boolean hasImage;
            // Opening the probe also writes the full-size cache file if it is missing;
            // try-with-resources closes it once only its size has been checked.
            try (InputStream probe = sourceFoto.getBitmapInputStream()) {
                hasImage = probe != null && probe.available() > 0;
            }
            if (hasImage) {
                // create inserts the clone first; the copied fields below reach the database only
                // through the update that follows.
                Foto cloneFoto = Foto.create(sourceFoto.getBitmapFile(), sourceFoto.getUserId(), sourceFoto.getSource());
                if (cloneFoto == null) {
                    return null;
                }
                cloneFoto.setTesteId(sourceFoto.getTesteId());
                cloneFoto.setTesteLocalId(sourceFoto.getTesteLocalId());
                cloneFoto.setResultadoTesteItemLocalId(sourceFoto.getResultadoTesteItemLocalId());
                cloneFoto.setResultadoTesteItemId(sourceFoto.getResultadoTesteItemId());
                cloneFoto.setResultadoTesteItemFieldTimestamp(sourceFoto.getResultadoTesteItemFieldTimestamp());
                cloneFoto.setObservacao(sourceFoto.getObservacao());
                cloneFoto.setFieldTimestampOrigem(sourceFoto.getFieldTimestamp());
                cloneFoto.setTakenAt(sourceFoto.getTakenAt());
                cloneFoto.setDevice(sourceFoto.getDevice());
                cloneFoto.setPosLat(sourceFoto.getPosLat());
                cloneFoto.setPosLong(sourceFoto.getPosLong());
                cloneFoto.setSource(sourceFoto.getSource());
                cloneFoto.setUserId(sourceFoto.getUserId());

                cloneFoto.setCreatedAt(sourceFoto.getCreatedAt());
                cloneFoto.setUpdatedAt(sourceFoto.getUpdatedAt());
                cloneFoto.setDeletedAt(sourceFoto.getDeletedAt());

                // Places the clone just after its source, e.g. ordem 2 gives 3 and null gives 0,
                // before reorder assigns the final numbers.
                if (sourceFoto.getOrdem() != null) {
                    cloneFoto.setOrdem(sourceFoto.getOrdem() + 1);
                } else {
                    cloneFoto.setOrdem(0);
                }

                // update, not insert, because create has already inserted the row.
                boolean success = cloneFoto.update(TracedModel.Trigger.TRIGGERED_BY_USER) > 0;
                if (success) {
                    reorder(sourceFoto.teste());
                    return cloneFoto;
                }
            }
        } catch (IOException ieo) {
            QLog.e(Foto.class, ieo);
        }
        return null;
    }


    /**
     * Assigns ordem 1, 2, 3 and so on, first to photos with no result item, in list order, then to
     * photos grouped by item name; e.g. two loose photos, item "A" with one photo and item "B"
     * with two give 1, 2, then 3, then 4, 5. Photos that match no item keep their old ordem. The
     * method always returns true.
     */
    public static boolean reorder(Teste teste) {
        List<TesteItem> testeItemList = teste.testeItems();
        Collections.sort(testeItemList, new Comparator<TesteItem>() {
            @Override
            public int compare(TesteItem t1, TesteItem t2) {
                return t1.getNome().compareTo(t2.getNome());
            }
        });

        // One counter runs across both loops so numbering continues from the loose photos into the
        // grouped ones.
        int offset = 0;
        List<Foto> fotoList = teste.fotos();

        // Photos without an item come first, then photos grouped by item name
        for (Foto foto : fotoList) {
            if (foto.resultadoTesteItem() == null) {
                offset++;
                foto.setOrdem(offset);
                foto.updateOnlyData();
            }
        }

        // Nested scan, so the cost grows with items times photos.
        for (TesteItem testeItem : testeItemList) {
            for (Foto foto : fotoList) {
                // Compares with intValue because == on two Integer objects would compare
                // references.
                if (foto.getResultadoTesteItemLocalId() != null &&
                        foto.resultadoTesteItem().testeItem().getLocalId().intValue() == testeItem.getLocalId().intValue()) {
                    offset++;
                    foto.setOrdem(offset);
                    foto.updateOnlyData();
                }
            }
        }

        return true;
    }

    /**
     * Removes the linked ResultadoTesteItemMotivoReprovacao data, keyed by field timestamps and
     * chosen by whether the photo has a result item. It then soft-deletes the photo, flags it for
     * sync, saves it and renumbers the rest of the Teste. It always returns true.
     */
    public static boolean delete(Foto foto) {
        ResultadoTesteItem resultadoTesteItem = foto.resultadoTesteItem();
        if (resultadoTesteItem != null) {
            ResultadoTesteItemMotivoReprovacao.deleteRtimrAndFoto(resultadoTesteItem.getFieldTimestamp(), foto.getFieldTimestamp());
        } else {
            ResultadoTesteItemMotivoReprovacao.deleteFoto(foto.getFieldTimestamp());
        }
        foto.delete(DeleteMode.SOFT, TracedModel.Trigger.TRIGGERED_BY_USER);
        // Set after the soft delete and written by the updateOnlyData that follows.
        foto.setSincronizar(true);
        foto.updateOnlyData(TracedModel.Trigger.TRIGGERED_BY_USER);

        Foto.reorder(foto.teste());

        return true;
    }

    public FotoImagem fotoImagem() {
        return firstByLocalId(FotoImagem.class, this.fotoImagemLocalId);
    }

    /**
     * True when there is no linked row or the linked row's imagem is NULL; a link to a missing row
     * counts 0 and yields false.
     */
    public boolean isFotoImagemEmpty() {
        if (this.fotoImagemLocalId == null) {
            return true;
        } else {
            long count = count(FotoImagem.class, "local_id = ? AND imagem IS NULL",
                    new String[]{Integer.toString(this.fotoImagemLocalId)}
            );
            return count > 0;
        }
    }

    public Teste teste() {
        return firstByLocalId(true, Teste.class, this.testeLocalId);
    }

    public ResultadoTesteItem resultadoTesteItem() {
        return firstByLocalId(true, ResultadoTesteItem.class, resultadoTesteItemLocalId);
    }


    /**
     * MlFoto rows whose foto_ft equals this photo's fieldTimestamp; toJson embeds them.
     */
    public List<MlFoto> mlFotos() {
        return joinByValue(this.getFieldTimestamp(), MlFoto.class, "foto_ft");
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Integer getResultadoTesteItemId() {
        return resultadoTesteItemId;
    }

    public void setResultadoTesteItemId(Integer resultadoTesteItemId) {
        this.resultadoTesteItemId = resultadoTesteItemId;
    }

    public Integer getResultadoTesteItemLocalId() {
        return resultadoTesteItemLocalId;
    }

    public void setResultadoTesteItemLocalId(Integer resultadoTesteItemLocalId) {
        this.resultadoTesteItemLocalId = resultadoTesteItemLocalId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public Integer getFotoImagemLocalId() {
        return fotoImagemLocalId;
    }

    public void setFotoImagemLocalId(Integer fotoImagemLocalId) {
        this.fotoImagemLocalId = fotoImagemLocalId;
    }

    /**
     * An unsaved photo (no id) always reports true; a saved one reports false when the flag is
     * null.
     */
    public Boolean isSincronizar() {
        if (getId() == null) {
            return true;
        }

        return sincronizar != null && sincronizar;
    }

    public void setSincronizar(Boolean sincronizar) {
        this.sincronizar = sincronizar;
    }


    /**
     * Clears the cache first so files built from the old bytes are not served. With no linked row
     * it creates and inserts a FotoImagem and stores its local id, and the caller must still
     * persist this Foto to keep that link; otherwise it overwrites the existing bytes. Ends by
     * regenerating both cache files.
     */
    public void setBytes(InputStream is) throws IOException {
        this.clearCache();
        FotoImagem fotoImagem = this.fotoImagem();
        if (fotoImagem == null) {
            fotoImagem = FotoImagem.createFotoImage(is);
            this.fotoImagemLocalId = fotoImagem.getLocalId();
        } else {
            fotoImagem.setImagem(FileUtils.read(is));
            fotoImagem.updateOnlyData();
        }
        this.rebuildCache();
    }

    /**
     * Converts the file into the full-size cache file, then stores that file's bytes through
     * setBytes; IOException is logged, not rethrown.
     */
    public void setImageFile(File imageFile) {
        this.clearCache();

        try (InputStream is = this.writeImageToDisk(imageFile)) {
            this.setBytes(is);
        } catch (IOException io) {
            QLog.e(Foto.class, io);
        }

    }

    public Long getFieldTimestampOrigem() {
        return fieldTimestampOrigem;
    }

    public void setFieldTimestampOrigem(Long fieldTimestampOrigem) {
        this.fieldTimestampOrigem = fieldTimestampOrigem;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getTakenAt() {
        return takenAt;
    }

    public void setTakenAt(String takenAt) {
        this.takenAt = takenAt;
    }

    public Integer getDevice() {
        return device;
    }

    public void setDevice(Integer device) {
        this.device = device;
    }

    public Integer getSource() {
        return source == null ? SOURCE_ANDROID_CAMERA : source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getPosLat() {
        return posLat;
    }

    public void setPosLat(String posLat) {
        this.posLat = posLat;
    }

    public String getPosLong() {
        return posLong;
    }

    public void setPosLong(String posLong) {
        this.posLong = posLong;
    }

    public Long getResultadoTesteItemFieldTimestamp() {
        return resultadoTesteItemFieldTimestamp;
    }

    public void setResultadoTesteItemFieldTimestamp(Long resultadoTesteItemFieldTimestamp) {
        this.resultadoTesteItemFieldTimestamp = resultadoTesteItemFieldTimestamp;
    }

    /**
     * Cache files are removed only on a HARD delete, so a soft-deleted photo keeps its cached
     * images.
     */
    @Override
    public int delete(DeleteMode mode, TracedModel.Trigger trigger) {
        int rowsChanged = super.delete(mode, trigger);
        if (mode == DeleteMode.HARD) {
            this.clearCache();
        }
        return rowsChanged;
    }

    @Override
    public int update(TracedModel.Trigger trigger) {
        return super.update(trigger);
    }

    /**
     * Serves the cache file if present, else builds it from the FotoImagem bytes; null when there
     * are no bytes or on IOException. The caller owns and must close the stream.
     */
    private InputStream getCachedInputStream(boolean isThumb) {
        InputStream is = null;
        if (this.isCached(isThumb)) {
            is = this.getInputStream(isThumb);

        } else {
            try {
                is = this.writeCacheToDisk(isThumb);

            } catch (IOException ieo) {
                QLog.e(Foto.class, ieo);
            }
        }
        return is;
    }

    public InputStream getBitmapInputStream() {
        return this.getCachedInputStream(false);
    }

    /**
     * Returns the path even if nothing could be written, so the file may not exist.
     */
    public File getBitmapFile() {
        if (!this.isCached(false)) {
            try {
                this.writeCacheToDisk(false);
            } catch (IOException ieo) {
                QLog.e(Foto.class, ieo);
            }
        }

        String filename = this.getFilename(false);
        return new File(filename);
    }

    private InputStream getThumbInputStream() {
        return this.getCachedInputStream(true);
    }

    public Bitmap getBitmap() {
        InputStream is = this.getBitmapInputStream();
        if (is == null) return null;
        return BitmapUtils.getBitmap(is);
    }

    public Bitmap getThumb() {
        InputStream is = this.getThumbInputStream();
        if (is == null) return null;
        return BitmapUtils.getBitmap(is);
    }

    /**
     * Returns the same fieldTimestamp whatever model id is asked for.
     */
    @Override
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId modelId) {
        return this.getFieldTimestamp();
    }

    /**
     * Walks Foto to ResultadoTesteItem to TesteItem to ItemTeste, returning false at the first
     * missing link.
     */
    public boolean isMl() {
        ResultadoTesteItem resultadoTesteItem = this.resultadoTesteItem();
        if (resultadoTesteItem == null) return false;
        TesteItem testeItem = resultadoTesteItem.testeItem();
        if (testeItem == null) return false;
        ItemTeste itemTeste = testeItem.itemTeste();
        if (itemTeste == null) return false;
        return itemTeste.isMl();
    }

    /**
     * Null when there is no linked FotoImagem or its bytes are null.
     */
    private InputStream loadBytesFromFotoImagem() {
        FotoImagem fotoImagem = this.fotoImagem();
        if (fotoImagem == null) return null;
        byte[] bytes = fotoImagem.getImagem();
        if (bytes == null) {
            return null;
        } else {
            return new ByteArrayInputStream(bytes);
        }
    }

    private void clearCache() {
        this.deleteCacheFromDisk(true);
        this.deleteCacheFromDisk(false);
    }

    // Writes both the full image and the thumbnail to the disk cache
    private void rebuildCache() {
        // Opening each stream writes the missing cache file as a side effect; both streams are
        // then closed.
        try (InputStream bitmap = this.getBitmapInputStream()) {
            InputStream thumb = this.getThumbInputStream();
            if (thumb != null) thumb.close();
        } catch (IOException ieo) {
            QLog.e(Foto.class, ieo);
        }
    }

    /**
     * Checks only that the file exists, not that it matches the current bytes, which is why
     * setBytes clears the cache first.
     */
    private boolean isCached(boolean isThumb) {
        File cacheFile = new File(this.getFilename(isThumb));
        return cacheFile.exists();
    }

    private InputStream getInputStream(boolean isThumb) {
        InputStream is = null;
        if (isCached(isThumb)) {
            File f = new File(this.getFilename(isThumb));
            try {
                is = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                QLog.e(Foto.class, e);
            }
        }
        return is;
    }

    /**
     * Reads the bytes stored in FotoImagem and has BitmapUtils write either the thumbnail or the
     * full image to the cache path, returning the stream it gives back; null when there are no
     * stored bytes.
     */
    private InputStream writeCacheToDisk(boolean isThumb) throws IOException {
        InputStream is = null;
        InputStream source = this.loadBytesFromFotoImagem();
        if (source != null) {
            try (BufferedInputStream buffered = new BufferedInputStream(source)) {
                File file = FileUtils.getFile(this.getFilename(isThumb));
                is = isThumb ? BitmapUtils.createThumb(buffered, file) : BitmapUtils.create(buffered, file);
            }
        }
        return is;
    }

    /**
     * Writes to the full-size cache path and returns the BitmapUtils stream, which may be null.
     */
    private InputStream writeImageToDisk(File imageFile) {
        File destination = FileUtils.getFile(getFilename(false));
        return BitmapUtils.create(imageFile, destination);
    }

    private void deleteCacheFromDisk(boolean isThumb) {
        if (this.isCached(isThumb)) {
            File cacheFile = new File(this.getFilename(isThumb));
            FileUtils.forceDelete(cacheFile);
        }
    }

    /**
     * Builds cache folder + separator + optional "thumb_" + fieldTimestamp + ".jpg"; e.g.
     * fieldTimestamp 42 gives "<cache>/42.jpg" and "<cache>/thumb_42.jpg", and a null timestamp
     * formats as "null".
     */
    public String getFilename(boolean isThumb) {
        String filename = "%s%s" + (isThumb ? THUMB_FILENAME_PREFIX + "%s" : "%s") + FILENAME_EXT;
        return String.format(filename, FileUtils.getCacheFolder().getAbsolutePath(), System.getProperty("file.separator"), this.fieldTimestamp);
    }

    /**
     * Adds the related MlFoto rows under "ml_fotos" to the base JSON.
     */
    @Override
    public JSONObject toJson() {
        return JsonUtils.appendList(super.toJson(), "ml_fotos", this.mlFotos());
    }
}
