/*
 * Runs a paged, optionally filtered text search against one dynamic list through the
 * get_lista_dinamica_opensearch endpoint and maps the reply to a ListaDinamicaSearchResult. search
 * assembles the form parameters and sends them with all HTTP errors ignored and this class
 * registered to log the error code. parse reads the first element of the returned array.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.dto.ListaDinamicaSearchResult;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import okhttp3.Response;

public class GetListasDinamicasSearchREST implements RESTApi.RESTBuilder.HttpErrorCodeListener {

    /**
     * Searches without a filter; the null filter values cause the filter parameters to be left
     * out.
     */
    public ListaDinamicaSearchResult search(ListaDinamica listaDinamica, String searchText, int sendPage) {
        return search(listaDinamica, searchText, sendPage, null, null, null);
    }

    public ListaDinamicaSearchResult search(ListaDinamica listaDinamica, String searchText, int sendPage, String filterField, String filterCondition, String filterValue) {
        ArrayList<RESTParam> params = new ArrayList<>();

        params.add(new RESTParam("lista_dinamica_id", listaDinamica.getId().toString()));
        // busca is sent only for non-empty text, while page is always sent.
        if (!TextUtils.isEmpty(searchText)) {
            params.add(new RESTParam("busca", searchText));
        }
        params.add(new RESTParam("page", Integer.toString(sendPage)));
        // The three filter parameters are sent together or not at all: if any of field, condition
        // or value is empty, none of them is added.
        if ((!TextUtils.isEmpty(filterCondition)) && (!TextUtils.isEmpty(filterField)) && (!TextUtils.isEmpty(filterValue))) {
            params.add(new RESTParam("filters[filter_condicao]", filterCondition));
            params.add(new RESTParam("filters[filter_campo]", filterField));
            params.add(new RESTParam("filters[filter_valor]", filterValue));
        }

        Integer idUsuarioLogado = UserSession.getLoggedUser().getGrupoId();

        final List<String> listaCamposManipulados = listaDinamica.allowedRawFields(idUsuarioLogado).stream()
                .map(ListaDinamica.RawField::getField).collect(Collectors.toList());

        final String listCampos = listaCamposManipulados.stream()
                .map(campo -> String.format("\"%s\"", campo))
                .collect(Collectors.joining(",", "[", "]"));

        AtomicReference<ListaDinamica.RawField> campoPadrao = new AtomicReference<>();
        listaDinamica.rawFields().stream()
                .filter(rawField -> rawField.getType().equals("0"))
                .collect(Collectors.toList())
                .stream()
                .findFirst()
                .ifPresent(campoPadrao::set);
        ListaDinamica.RawField rawFieldPadrao = campoPadrao.get();

        final String content = RESTApi.RESTBuilder.newBuilder()
                .uri("get_lista_dinamica_opensearch")
                .formParamsBody(params)
                .ignoreAllHttpErrors(true)
                .onHttpErrorCode(this)
                .build().readString();
        // A missing body yields a new empty result rather than null; parse, by contrast, can
        // return null.
        return (content != null) ? parse(listaDinamica, content) : new ListaDinamicaSearchResult();
    }

    /**
     * Only logs the HTTP error code at debug level.
     */
    @Override
    public void onHttpResponseCallback(int responseCode, Response response) {
        QLog.d(GetListasDinamicasSearchREST.class, "Http ErrorCode=" + responseCode);
    }

    /**
     * A remote error returns null, which callers must handle apart from an empty result. Otherwise
     * the body is read as an array of results and only the first element is used. An empty array,
     * or a mapping failure (which is logged), returns a new empty result.
     */
    private ListaDinamicaSearchResult parse(ListaDinamica listaDinamica, String content) {
        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError())
            return null; // TODO tratar erro de remote

        ListaDinamicaSearchResult result = new ListaDinamicaSearchResult();
        try {
            final ListaDinamicaSearchResult[] listaDinamicaSearchResults = JsonUtils.readAsObject(content, ListaDinamicaSearchResult[].class);
            if (listaDinamicaSearchResults.length > 0)
                result = listaDinamicaSearchResults[0];
        } catch (Exception e) {
            QLog.e(GetListasDinamicasSearchREST.class, e);
        }

        return result;
    }

}
