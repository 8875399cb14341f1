/*
 * Downloads the result types and result options for one line and version, and replaces local rows
 * whose id or timestamps differ from the server copy. execute builds the form parameters, posts
 * them and passes the body to sync. sync turns the body into a TipoOpcaoResultadoResponse and
 * submits every received item to a thread pool that runs process. Only when the pool reports a
 * true result does sync hard-delete the queued local rows and batch-save the queued received
 * objects. The three synchronized lists are the state shared between the pool workers and sync,
 * which reads them only after waiting on the pool.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/***
 * Obtém os TipoResultado e OpcaoResultado de uma linha específica (id e versão).
 */
public class GetTipoOpcaoResultadoREST {

    private Integer linhaId;
    private Integer versao;
    /**
     * Received types that have no equal local row, filled by workers and batch-saved by sync.
     */
    private List<TipoResultado> listOfTipoResultados;
    private List<OpcaoResultado> listOfOpcaoResultados;
    /**
     * Local rows that process found to differ from the received copy; sync hard-deletes them
     * before the batch saves.
     */
    private List<ORMEntity> listOfEntitiesToDelete;
    private ProcessorEngine processorEngine;

    /**
     * The lists are synchronized because process() adds to them from the pool's worker threads.
     */
    public GetTipoOpcaoResultadoREST(Integer linhaId, Integer versao) {
        this.linhaId = linhaId;
        this.versao = versao;
        listOfTipoResultados = Collections.synchronizedList(new LinkedList<>());
        listOfOpcaoResultados = Collections.synchronizedList(new LinkedList<>());
        listOfEntitiesToDelete = Collections.synchronizedList(new LinkedList<>());
        // Worker count is half of NUMBER_OF_CORES by integer division, e.g. 8 cores give 4 workers
        // and 3 cores give 1.
        processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    /**
     * Returns false when readString yields null, without calling sync; otherwise returns whatever
     * sync returns.
     */
    public boolean execute() {

        ArrayList<RESTParam> params = new ArrayList<>();

        /// Resultados válidos para essa linha!
        if (linhaId != null && versao != null) {
            List<LinhaItemQuery> arr = List.of(new LinhaItemQuery(linhaId, versao));
            params.add(new RESTParam("linhas", JsonUtils.writeAsString(arr)));
        }

        /// São obtidos os dados que foram atualizados posteriores
        String tipoOpcaoResultadosUpdatedAtByLinha = LinhaHelper.getMaxTipoOpcaoResultadosUpdatedAtByLinha(linhaId, versao);
        // With a stored maximum update time, the request also sends that time as epoch
        // milliseconds plus the with_deleted and with_trashed flags; with none, only the line
        // filter is sent.
        if (!TextUtils.isEmpty(tipoOpcaoResultadosUpdatedAtByLinha)) {
            try {
                Long timestamp = DateUtils.parseDateFromIsoDateTime(tipoOpcaoResultadosUpdatedAtByLinha).getTime();
                params.add(new RESTParam("timestamp", Long.toString(timestamp)));
                params.add(new RESTParam("with_deleted", Boolean.toString(true)));
                params.add(new RESTParam("with_trashed", Boolean.toString(true)));
            } catch (Exception e) {
                QLog.e(GetTipoOpcaoResultadoREST.class, e);
            }
        }

        // Posts the collected parameters as a form body; an empty list is posted when both the
        // line filter and the timestamp are absent.
        String content = RESTApi.RESTBuilder
                .newBuilder()
                .uri("get_tipo_opcao_resultados_by_linha")
                .formParamsBody(params)
                .build()
                .readString();
        if (content != null) {
            return sync(content);
        }
        return false;
    }

    private boolean sync(String content) {
        JSONParser parser = new JSONParser(content);
        // A server-reported error ends the run with false before any parsing.
        if (parser.hasRemoteError()) {
            return false;
        }
        boolean result = false;
        try {
            TipoOpcaoResultadoResponse responseBody = JsonUtils.readAsObject(content, TipoOpcaoResultadoResponse.class);
            if (responseBody != null) {
                /// Envia as contagens para processamento
                responseBody.getTipoResultados().stream().forEach(item -> processorEngine.submit(() -> process(item)));
                responseBody.getOpcaoResultados().stream().forEach(item -> processorEngine.submit(() -> process(item)));
                // Blocks on the submitted tasks; their combined boolean outcome decides whether
                // anything is deleted or saved.
                result = processorEngine.waitForBooleanResult();
                if (result) {
                    /// Exclui os registros locais que diferem dos recebidos
                    for (ORMEntity toDelete : listOfEntitiesToDelete) {
                        toDelete.delete(ORMEntity.DeleteMode.HARD);
                    }
                    /// Persiste na base de dados local
                    ORMManager.getInstance().insertOrUpdateBatch(listOfOpcaoResultados);
                    ORMManager.getInstance().insertOrUpdateBatch(listOfTipoResultados);
                }
            }
        } catch (Exception e) {
            QLog.e(GetTipoOpcaoResultadoREST.class, e);
        }
        // Reached after success or after a caught exception, so the pool is shut down on both
        // paths.
        processorEngine.shutdown();
        return result;
    }

    /**
     * Compares the received object with the local row of the same class and id. A matching row is
     * left alone. A differing row is queued for hard deletion and the received object queued. A missing row
     * just queues the received object. Any exception marks this item as failed.
     */
    private <T extends ORMEntity> boolean process(T object) {
        try {
            ORMEntity entity = ORMEntity.findById(object.getClass(), object.getId());
            if (entity != null) {
                // The received id and its created, updated and deleted timestamps are handed to
                // the local row's four-argument equals.
                if (!entity.equals(object.getId(), object.getCreatedAt(), object.getUpdatedAt(), object.getDeletedAt())) {
                    /// Marca para exclusão o registro local que difere do recebido
                    listOfEntitiesToDelete.add(entity);
                    // Clearing entity sends control into the next block, which queues the received
                    // object as the replacement.
                    entity = null;
                }
            }

            if (entity == null) {
                // A received object of any other ORMEntity subclass is neither queued nor counted
                // as a failure.
                if (object instanceof TipoResultado) {
                    listOfTipoResultados.add((TipoResultado) object);
                } else if (object instanceof OpcaoResultado) {
                    listOfOpcaoResultados.add((OpcaoResultado) object);
                }
            }
        } catch (Exception e) {
            QLog.e(GetTipoOpcaoResultadoREST.class, e);
            return false;
        }
        return true;
    }

    /**
     * Jackson target for the response body; a key absent from the JSON leaves its list null.
     */
    public static class TipoOpcaoResultadoResponse {
        @JsonProperty("tipo_resultados")
        private ArrayList<TipoResultado> tipoResultados;
        @JsonProperty("opcao_resultados")
        private ArrayList<OpcaoResultado> opcaoResultados;

        public TipoOpcaoResultadoResponse() {
        }

        public TipoOpcaoResultadoResponse(ArrayList<TipoResultado> tipoResultados, ArrayList<OpcaoResultado> opcaoResultados) {
            this.tipoResultados = tipoResultados;
            this.opcaoResultados = opcaoResultados;
        }

        public ArrayList<TipoResultado> getTipoResultados() {
            return tipoResultados;
        }

        @JsonProperty("tipo_resultados")
        public void setTipoResultados(ArrayList<TipoResultado> tipoResultados) {
            this.tipoResultados = tipoResultados;
        }

        public ArrayList<OpcaoResultado> getOpcaoResultados() {
            return opcaoResultados;
        }

        @JsonProperty("opcao_resultados")
        public void setOpcaoResultados(ArrayList<OpcaoResultado> opcaoResultados) {
            this.opcaoResultados = opcaoResultados;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TipoOpcaoResultadoResponse)) return false;
            TipoOpcaoResultadoResponse other = (TipoOpcaoResultadoResponse) o;
            // canEqual lets a subclass refuse equality so the comparison stays symmetric.
            if (!other.canEqual(this)) return false;
            Object this$tipoResultados = this.getTipoResultados();
            Object other$tipoResultados = other.getTipoResultados();
            if (this$tipoResultados == null ? other$tipoResultados != null : !this$tipoResultados.equals(other$tipoResultados))
                return false;
            Object this$opcaoResultados = this.getOpcaoResultados();
            Object other$opcaoResultados = other.getOpcaoResultados();
            if (this$opcaoResultados == null ? other$opcaoResultados != null : !this$opcaoResultados.equals(other$opcaoResultados))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof TipoOpcaoResultadoResponse;
        }

        @Override
        public int hashCode() {
            // Each list adds result*59 plus its hash, or 43 when null; both lists null give
            // (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            Object $tipoResultados = this.getTipoResultados();
            result = result * PRIME + ($tipoResultados == null ? 43 : $tipoResultados.hashCode());
            Object $opcaoResultados = this.getOpcaoResultados();
            result = result * PRIME + ($opcaoResultados == null ? 43 : $opcaoResultados.hashCode());
            return result;
        }

        public String toString() {
            return "GetTipoOpcaoResultadoREST.TipoOpcaoResultadoResponse(tipoResultados=" + this.getTipoResultados() + ", opcaoResultados=" + this.getOpcaoResultados() + ")";
        }
    }

    private static class LinhaItemQuery {

        @JsonProperty("id")
        private Integer linhaId;
        @JsonProperty("versao")
        private Integer versao;

        public LinhaItemQuery(Integer linhaId, Integer versao) {
            this.linhaId = linhaId;
            this.versao = versao;
        }
    }
}
