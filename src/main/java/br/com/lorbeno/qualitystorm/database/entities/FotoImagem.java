/*
 * Holds one photo's image bytes as a BLOB in the "fotos_imagens" table; Foto links to a row by
 * local id and reads or overwrites these bytes.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.IOException;
import java.io.InputStream;

@TableAttribute(name = FotoImagem.TABLE_NAME)
public class FotoImagem extends ORMEntity {

    static final String TABLE_NAME = "fotos_imagens";

    @TableColumnAttribute(dataType = ORMDataType.BLOB, name = "imagem")
    private byte[] imagem;

    /**
     * Reads the whole stream into memory and inserts at once, so the caller can take the local id
     * right away, as Foto.setBytes does.
     */
    public static FotoImagem createFotoImage(InputStream source) throws IOException {
        FotoImagem fotoImagem = new FotoImagem();
        fotoImagem.setImagem(FileUtils.read(source));
        fotoImagem.insert();
        return fotoImagem;
    }

    public byte[] getImagem() {
        return imagem;
    }

    public void setImagem(byte[] imagem) {
        this.imagem = imagem;
    }

}
