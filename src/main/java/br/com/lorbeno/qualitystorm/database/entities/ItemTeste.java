/*
 * Maps a row of "item_testes" to a test item and adds helpers on top of the stored columns.
 * Relation methods resolve the result type, line, block and result options through lookups in the
 * base entity. The boolean helpers turn Integer flag columns into yes/no answers, each with its
 * own rule for null. Photos are written to a folder under the app's private files directory by
 * save, and getBitmap reads them back from the localFotoPath or localThumbPath columns, using the
 * same index codes (0 thumbnail, 1 original).
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@TableAttribute(name = "item_testes")
@Getter
@Setter
public class ItemTeste extends ORMEntity {

    /**
     * Integer code values for the flag columns; 1 means yes and 0 means no.
     */
    public static final int CRITICO_SIM = 1;
    public static final int CRITICO_NAO = 0;
    public static final int OBRIGATORIO_SIM = 1;
    public static final int OBRIGATORIO_NAO = 0;
    public static final int LEITURA_EXTERNA_SIM = 1;
    public static final int LEITURA_EXTERNA_NAO = 0;
    public static final int VALOR_DEFAULT_SIM = 1;
    public static final int VALOR_DEFAULT_NAO = 0;

    /**
     * Code values for the ML model setting; isMl only tests mlModeloGrupoId for null or zero.
     */
    public static final int ML_MODELO_HERDADO = 0;
    public static final int ML_MODELO_DESABILITADO = 2;

    /**
     * Index codes shared by getLocalPath, save and getBitmap to choose the thumbnail or the full
     * photo.
     */
    public static final int FOTO_THUMB = 0;
    public static final int FOTO_ORIGINAL = 1;

    /**
     * Subfolder of the app's files directory that save writes the photo files into.
     */
    public static final String IMAGES_FOLDER = "tmp_fotos";


    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "codigo", dataType = ORMDataType.TEXT)
    private String codigo;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;
    @TableColumnAttribute(name = "identificador", dataType = ORMDataType.TEXT)
    private String identificador;
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer linhaId;
    @TableColumnAttribute(name = "bloco_id", dataType = ORMDataType.INTEGER)
    private Integer blocoId;
    @TableColumnAttribute(name = "tipo_resultado_id", dataType = ORMDataType.INTEGER)
    private Integer tipoResultadoId;
    @TableColumnAttribute(name = "versao", dataType = ORMDataType.INTEGER)
    private Integer versao;
    @TableColumnAttribute(name = "hash", dataType = ORMDataType.TEXT)
    private String hash;
    @TableColumnAttribute(name = "path", dataType = ORMDataType.TEXT, isNullable = true)
    private String path;
    @TableColumnAttribute(name = "local_foto_path", dataType = ORMDataType.TEXT, isNullable = true)
    private String localFotoPath;
    @TableColumnAttribute(name = "local_thumb_path", dataType = ORMDataType.TEXT, isNullable = true)
    private String localThumbPath;
    @TableColumnAttribute(name = "is_valor_default", dataType = ORMDataType.INTEGER)
    private Integer isValorDefault;
    @TableColumnAttribute(name = "valor_default", dataType = ORMDataType.TEXT, isNullable = true)
    private String valorDefault;
    @TableColumnAttribute(name = "critico", dataType = ORMDataType.INTEGER)
    private Integer critico;
    @TableColumnAttribute(name = "obrigatorio", dataType = ORMDataType.INTEGER)
    private Integer obrigatorio;
    @TableColumnAttribute(name = "leitura_externa", dataType = ORMDataType.INTEGER)
    private Integer leituraExterna;
    @TableColumnAttribute(name = "formula", dataType = ORMDataType.TEXT)
    private String formula;
    @TableColumnAttribute(name = "bloqueado", dataType = ORMDataType.INTEGER)
    private Integer bloqueado;
    /**
     * Lombok's getter is turned off because isLimiteFotosEnabled below supplies one that maps null
     * to false.
     */
    @Getter(AccessLevel.NONE)
    @TableColumnAttribute(name = "limite_fotos", dataType = ORMDataType.BOOLEAN)
    private Boolean limiteFotosEnabled;
    @TableColumnAttribute(name = "limite_fotos_min", dataType = ORMDataType.INTEGER)
    private Integer limiteFotosMin;
    @TableColumnAttribute(name = "ml_modelo_grupo_id", dataType = ORMDataType.INTEGER)
    private Integer mlModeloGrupoId;


    public TipoResultado tipoResultado() {
        return firstById(TipoResultado.class, tipoResultadoId);
    }

    public Linha linha() {
        return firstById(Linha.class, linhaId);
    }

    public Bloco bloco() {
        return firstById(Bloco.class, blocoId);
    }

    /**
     * Lists every OpcaoResultado whose tipo_resultado_id column equals this item's
     * tipoResultadoId, so items with the same result type get the same options.
     */
    public List<OpcaoResultado> opcaoResultados() {
        return joinByValue(tipoResultadoId, OpcaoResultado.class, "tipo_resultado_id");
    }

    /**
     * True only when the column holds 1 (VALOR_DEFAULT_SIM).
     */
    public Boolean isValorDefault() {
        return isValorDefault == 1;
    }

    /**
     * An empty stored string is reported as null, so callers need to check for null only.
     */
    public String getValorDefault() {
        return valorDefault != null && !valorDefault.isEmpty() ? valorDefault : null;
    }

    /**
     * Stores null for both null and "", keeping the column free of empty strings.
     */
    public void setValorDefault(String value) {
        valorDefault = value == null || value.isEmpty() ? null : value;
    }

    /**
     * A missing value counts as critical, so an unset column gets the stricter reading.
     */
    public boolean isCritico() {
        if (critico == null) {
            return true;
        }
        return critico == CRITICO_SIM;
    }

    /**
     * As with isCritico, a missing value counts as mandatory.
     */
    public boolean isObrigatorio() {
        if (obrigatorio == null) {
            return true;
        }
        return obrigatorio == OBRIGATORIO_SIM;
    }

    public Boolean isLimiteFotosEnabled() {
        return limiteFotosEnabled != null ? limiteFotosEnabled : false;
    }

    public boolean isMl() {
        return getMlModeloGrupoId() != null && getMlModeloGrupoId() != 0;
    }

    @Override
    public String toString() {
        return nome;
    }

    /**
     * Index 1 picks the full-photo path and 0 the thumbnail path; any other index gives null.
     */
    private String getLocalPath(int index) {
        String path = null;

        if (index == 1) {
            path = localFotoPath;
        } else if (index == 0) {
            path = localThumbPath;
        }
        return path;
    }

    /**
     * Copies the stream into a file named after the path column, with a "thumb_" prefix for index
     * 0, and returns its absolute location, or null when path is unset or writing fails. For
     * example, with path "a.jpg" and index 0 the result is "<filesDir>/tmp_fotos/thumb_a.jpg".
     */
    public String save(InputStream inputStream, int index) {

        // The path column supplies the file name, so nothing can be saved without it.
        if (path == null) return null;

        String basePath = AppBase.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        String folder = basePath + File.separator + IMAGES_FOLDER;
        File newFolder = new File(folder);
        // Creates only the last folder level, because the files directory itself already exists.
        if (!newFolder.exists()) newFolder.mkdir();

        String localPath = null;
        String fileName = null;
        switch (index) {
            case 0:
                fileName = "thumb_" + path;
                break;
            case 1:
                fileName = path;
                break;
        }

        localPath = folder + File.separator + fileName;
        File file = null;
        try {
            file = new File(localPath);
            // An older file at the same location is deleted first, so a new download replaces it.
            if (file.exists()) {
                file.delete();
                file = new File(localPath);
            }
            FileUtils.write(file, inputStream);
        } catch (FileNotFoundException e) {
            QLog.e(ItemTeste.class, e);
            localPath = null;
        } catch (IOException e) {
            QLog.e(ItemTeste.class, e);
            localPath = null;
        }

        return localPath;

    }

    /**
     * Decodes the stored photo for the given index. It returns null if no local path is recorded,
     * if decoding throws (the error is logged), or if BitmapFactory cannot decode the file.
     */
    public Bitmap getBitmap(int index) {
        String path = getLocalPath(index);

        if (path == null) return null;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            QLog.e(ItemTeste.class, e);
        }

        return bmp;
    }
}
