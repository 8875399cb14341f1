/*
 * Returns the image for a photo identified by its field timestamp, preferring the copy already
 * stored locally. It finds the Foto row and takes its FotoImagem. Only when no image bytes are
 * held locally does it post field_timestamp to the get_foto route, saving the returned bytes by
 * inserting a new FotoImagem or updating the existing one.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;

import java.util.ArrayList;

public class GetFotoREST {

    public static final String LOG_NAME = "GetFotoREST";
    public static final String ROUTE_GET = "get_foto";

    public FotoImagem execute(long fieldtimestamp) {
        boolean needGetFromRemote = true;

        Foto fotoLocal = Foto.findByFieldtimestamp(Foto.class, fieldtimestamp);

        // Se encontrou a foto local
        FotoImagem fotoImagemLocal = null;
        if (fotoLocal != null) {
            fotoImagemLocal = fotoLocal.fotoImagem();
            // Se a imagem existe localmente, alterar a verificação para não precisar buscar remotamente
            if (fotoImagemLocal.getImagem() != null) {
                needGetFromRemote = false;
            }
        }

        if (needGetFromRemote) {
            ArrayList<RESTParam> params = new ArrayList<>();
            params.add(new RESTParam("field_timestamp", String.valueOf(fieldtimestamp)));

            byte[] response = RESTApi.RESTBuilder.newBuilder()
                    .uri(ROUTE_GET)
                    .formParamsBody(params)
                    .build()
                    .readBytes();

            // A null response skips saving, so the method returns whatever local object it had,
            // which may be null or still lack an image.
            if (response != null) {
                if (fotoImagemLocal == null)
                    fotoImagemLocal = new FotoImagem();

                fotoImagemLocal.setImagem(response);

                // A FotoImagem created here has no local id and is inserted; one taken from the
                // Foto row is updated in place.
                if (fotoImagemLocal.getLocalId() == null) {
                    fotoImagemLocal.insert();
                } else {
                    fotoImagemLocal.update();
                }
            }
        }
        return fotoImagemLocal;
    }
}
