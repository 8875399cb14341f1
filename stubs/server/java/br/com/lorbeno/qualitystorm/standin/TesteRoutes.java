// Stand-in for the app's backend server: testes (upload, download, thumbprint), fotos, time logs, ML scoring.
package br.com.lorbeno.qualitystorm.standin;

import static br.com.lorbeno.qualitystorm.standin.RefRoutes.obj;
import static br.com.lorbeno.qualitystorm.standin.Store.M;
import static br.com.lorbeno.qualitystorm.standin.Store.active;
import static br.com.lorbeno.qualitystorm.standin.Store.i;
import static br.com.lorbeno.qualitystorm.standin.Store.isSet;
import static br.com.lorbeno.qualitystorm.standin.Store.l;
import static br.com.lorbeno.qualitystorm.standin.Store.pub;
import static br.com.lorbeno.qualitystorm.standin.Store.s;
import static br.com.lorbeno.qualitystorm.standin.Store.same;

import br.com.lorbeno.qualitystorm.standin.StandInServer.Reply;
import br.com.lorbeno.qualitystorm.standin.StandInServer.Req;
import br.com.lorbeno.qualitystorm.standin.StandInServer.Route;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

class TesteRoutes {

    static final String[] TESTE_FIELDS = {"versao", "linha_id", "atividade_id", "liberacao_gerencia_id", "agregador", "inicio",
        "fim", "individualizador", "status", "observacao", "motivo_reprovacao_id", "observacao_reprovacao", "user_id",
        "assinaturas_extra", "remote_tag", "deleted_at", "disabled_at"};
    static final String[] BLOCO_FIELDS = {"bloco_id", "bloco_index", "nome", "descricao", "identificador", "codigo",
        "is_replicavel", "deleted_at", "disabled_at"};
    static final String[] ITEM_FIELDS = {"nome", "descricao", "formula", "tipo_resultado_id", "has_parent", "item_teste_id",
        "pre_valor", "remote_tag", "bloqueado", "leitura_externa", "bloco_id", "codigo", "identificador", "limite_fotos",
        "limite_fotos_min", "teste_item_index", "deleted_at", "disabled_at"};
    static final String[] COMENT_FIELDS = {"comentario", "usuario", "user_id", "deleted_at", "disabled_at"};
    static final String[] RESULT_FIELDS = {"opcao_resultado_id", "resultado", "codigo", "status", "resultado_extra",
        "assinaturas_extra", "deleted_at", "disabled_at"};
    static final String[] MOTIVO_FIELDS = {"motivo_reprovacao_id", "observacao", "user_id", "deleted_at", "disabled_at"};
    static final String[] CAUSA_FIELDS = {"causa_id", "deleted_at", "disabled_at"};
    static final String[] FOTO_FIELDS = {"path", "ordem", "taken_at", "pos_lat", "pos_long", "device", "source", "user_id",
        "observacao", "field_timestamp_origem", "deleted_at", "disabled_at"};
    static final String[] POST_FOTO_FIELDS = {"teste_id", "path", "resultado_teste_item_id", "field_timestamp_origem", "ordem",
        "observacao", "source", "device", "user_id", "pos_lat", "pos_long", "deleted_at", "taken_at"};
    static final String[] LOG_FIELDS = {"inicio", "user_id", "observacao", "timestamp", "uid", "deleted_at"};
    static final Set<Integer> CLOSED = Set.of(1, 2, 3, 4, 7);

    private final Store st;

    TesteRoutes(Store st) {
        this.st = st;
    }

    void register(Map<String, Route> r) {
        r.put("post_full_teste_block", this::postFull);
        r.put("post_foto", this::postFoto);
        r.put("get_testes_by_block", this::testesByBlock);
        r.put("get_testes_atualizados", this::atualizados);
        r.put("get_check_teste", this::checkTeste);
        r.put("get_continuar_teste", this::continuar);
        r.put("get_foto", q -> st.fotoBytes.containsKey(q.lng("field_timestamp")) ? st.fotoBytes.get(q.lng("field_timestamp"))
                : new Reply(404, StandInServer.error(404, "Foto não encontrada")));
        r.put("get_testes_by_params", this::testesByParams);
        r.put("criar_teste_by_params", this::criar);
        r.put("get_custom_teste", this::custom);
        r.put("get_teste_anexo_url", q -> st.byId("teste_anexos", q.integer("teste_anexo_id")) == null
                ? StandInServer.error(404, "Anexo não encontrado")
                : obj("url", "http://" + q.host + "/anexo/teste/" + q.integer("teste_anexo_id")));
        r.put("get_current_running_testeId", this::running);
        r.put("get_teste_tempo_status", q -> {
            ObjectNode t = st.byId("testes", q.integer("teste_id"));
            return t == null ? StandInServer.error(404, "Teste não encontrado") : obj("status", tempoStatus(t));
        });
        r.put("post_teste_tempoLog/start", q -> tempoLog(q, false));
        r.put("post_teste_tempoLog/pause", q -> tempoLog(q, true));
        r.put("ml_solve", this::mlSolve);
    }

    static boolean closed(ObjectNode t) {
        return isSet(t, "deleted_at") || CLOSED.contains(i(t, "status"));
    }

    private static void copy(JsonNode src, ObjectNode row, String[] fields) {
        for (String f : fields) {
            JsonNode v = src.get(f);
            if (v == null || v.isNull()) {
                row.putNull(f);
            } else {
                row.set(f, v.isContainerNode() ? M.getNodeFactory().textNode(v.toString()) : v);
            }
        }
        if (src.has("local_id")) {
            row.set("_local_id", src.get("local_id"));
        }
        row.put("updated_at", Store.now());
    }

    private ObjectNode child(String table, int tid, Long ft, Integer localId) {
        return ft == null && localId == null ? null : st.first(table, x -> same(i(x, "teste_id"), tid)
                && (ft != null ? sameClientRow(x, ft, localId) : same(i(x, "_local_id"), localId)));
    }

    /**
     * The client's field_timestamp with its local id (where it sends one) names a row: the app may give
     * two rows of a test one field_timestamp. A row created here (no local id yet) matches on the first.
     */
    private static boolean sameClientRow(ObjectNode x, Long ft, Integer localId) {
        return same(l(x, "field_timestamp"), ft) && (localId == null || !isSet(x, "_local_id") || same(i(x, "_local_id"), localId));
    }

    /** Upsert a child row of teste tid by its client field_timestamp and local id (or id). */
    private ObjectNode upsert(String table, int tid, JsonNode src, String[] fields) {
        Long ft = l(src, "field_timestamp");
        Integer id = i(src, "id");
        Integer localId = i(src, "local_id");
        ObjectNode row = st.first(table, x -> same(i(x, "teste_id"), tid)
                && (ft != null ? sameClientRow(x, ft, localId) : id != null && same(i(x, "id"), id)));
        if (row == null) {
            row = st.insert(table);
            row.put("teste_id", tid);
            row.put("field_timestamp", ft != null ? ft : st.newFt());
        }
        copy(src, row, fields);
        return row;
    }

    private ObjectNode testeItem(int tid, JsonNode src) {
        ObjectNode row = upsert("teste_items", tid, src, ITEM_FIELDS);
        ObjectNode bloco = child("teste_blocos", tid, l(src, "teste_bloco_field_timestamp"), i(src, "teste_bloco_local_id"));
        row.put("teste_bloco_id", bloco == null ? null : i(bloco, "id"));
        for (JsonNode c : src.path("teste_item_comentarios")) {
            upsert("teste_item_comentarios", tid, c, COMENT_FIELDS).put("teste_item_id", i(row, "id"));
        }
        return row;
    }

    private ObjectNode produto(String ri) {
        String key = ri == null ? "" : ri;
        ObjectNode p = st.first("produtos", x -> key.equals(s(x, "ri")));
        if (p == null) {
            p = st.insert("produtos");
            p.put("ri", key);
            p.put("field_timestamp", st.newFt());
        }
        return p;
    }

    private void syncAtividade(ObjectNode t) {
        ObjectNode a = st.byId("atividades", i(t, "atividade_id"));
        int status = closed(t) ? 10 : 2;
        if (a != null && a.path("status").asInt(-1) != status) {
            a.put("status", status);
            a.put("updated_at", Store.now());
        }
    }

    private Object postFull(Req q) throws IOException {
        if (q.p("teste") == null) {
            return StandInServer.error(400, "Campo teste ausente");
        }
        JsonNode in = M.readTree(q.p("teste"));
        Integer id = i(in, "id");
        Long ft = l(in, "field_timestamp");
        ObjectNode t = st.byId("testes", id);
        if (t == null && ft != null) {
            t = st.first("testes", x -> same(l(x, "field_timestamp"), ft));
        }
        if (t == null) {
            t = st.insert("testes");
            t.put("field_timestamp", ft != null ? ft : st.newFt());
        }
        copy(in, t, TESTE_FIELDS);
        if (!isSet(t, "user_id")) {
            t.put("user_id", q.userId);
        }
        ObjectNode linha = st.byId("linhas", i(t, "linha_id"));
        if (!isSet(t, "versao") && linha != null) {
            t.set("versao", linha.get("versao"));
        }
        t.put("produto_id", i(produto(s(t, "individualizador")), "id"));
        int tid = i(t, "id");
        for (JsonNode b : in.path("teste_blocos")) {
            upsert("teste_blocos", tid, b, BLOCO_FIELDS);
        }
        for (JsonNode it : in.path("teste_items")) {
            testeItem(tid, it);
        }
        for (JsonNode r : in.path("resultado_teste_items")) {
            ObjectNode res = upsert("resultado_teste_items", tid, r, RESULT_FIELDS);
            JsonNode emb = r.path("teste_item");
            ObjectNode item = child("teste_items", tid, l(emb, "field_timestamp"), i(r, "teste_item_local_id"));
            if (item == null && emb.isObject()) {
                item = testeItem(tid, emb);
            }
            res.put("teste_item_id", item == null ? i(r, "teste_item_id") : i(item, "id"));
            for (JsonNode m : r.path("motivo_reprovacaos")) {
                ObjectNode mr = upsert("rti_motivos", tid, m, MOTIVO_FIELDS);
                mr.put("resultado_teste_item_id", i(res, "id"));
                mr.put("foto_ft", l(m, "foto_fieldtimestamp"));
                for (JsonNode c : m.path("causas")) {
                    upsert("rti_causas", tid, c, CAUSA_FIELDS).put("rti_motivo_id", i(mr, "id"));
                }
            }
        }
        for (JsonNode f : in.path("fotos")) {
            ObjectNode foto = upsert("fotos", tid, f, FOTO_FIELDS);
            ObjectNode res = child("resultado_teste_items", tid, l(f, "resultado_teste_item_field_timestamp"),
                    i(f, "resultado_teste_item_local_id"));
            foto.put("resultado_teste_item_id", res == null ? i(f, "resultado_teste_item_id") : i(res, "id"));
            if (f.has("ml_fotos")) {
                foto.set("_ml_fotos", f.get("ml_fotos"));
            }
        }
        for (JsonNode lg : in.path("tempo_log")) {
            ObjectNode row = upsert("tempo_logs", tid, lg, LOG_FIELDS);
            row.put("is_pause", lg.path("is_pause").asInt(0) > 0 || lg.path("is_pause").asBoolean(false));
            row.put("is_automatic", lg.path("is_automatic").asInt(0) > 0 || lg.path("is_automatic").asBoolean(false));
            if (!isSet(row, "uid")) {
                row.put("uid", UUID.randomUUID().toString());
            }
        }
        ArrayNode tags = t.putArray("_tags");
        in.path("tags").forEach(tg -> {
            if (s(tg, "nome") != null) {
                tags.add(s(tg, "nome"));
            }
        });
        for (String k : new String[]{"justificativas", "liberacao_gerencias", "motivo_reprovacaos", "qs_logs", "authbox_tokens"}) {
            if (in.has(k)) {
                t.set("_" + k, in.get(k));
            }
        }
        syncAtividade(t);

        ObjectNode o = obj("id", tid, "deleted_at", s(t, "deleted_at"), "dados", null, "remote_updated_at", s(t, "updated_at"));
        o.set("produto", obj("id", i(t, "produto_id")));
        ArrayNode rs = o.putArray("resultado_teste_items");
        for (ObjectNode res : st.where("resultado_teste_items", x -> same(i(x, "teste_id"), tid))) {
            ObjectNode e = rs.addObject();
            for (String k : new String[]{"field_timestamp", "id", "status", "resultado", "resultado_extra", "opcao_resultado_id", "codigo"}) {
                e.set(k, res.get(k));
            }
        }
        ArrayNode logs = o.putArray("teste_tempo_logs");
        logsOf(tid).forEach(x -> logs.add(pub(x)));
        return o;
    }

    private Object postFoto(Req q) {
        Long ft = q.lng("field_timestamp");
        if (ft == null) {
            return StandInServer.error(400, "field_timestamp ausente");
        }
        ObjectNode f = st.first("fotos", x -> same(l(x, "field_timestamp"), ft));
        if (f == null) {
            f = st.insert("fotos");
            f.put("field_timestamp", ft);
        }
        for (String k : POST_FOTO_FIELDS) {
            String v = q.p(k);
            if (v != null) {
                if (v.matches("-?\\d{1,18}")) {
                    f.put(k, Long.parseLong(v));
                } else {
                    f.put(k, v);
                }
            }
        }
        if (q.p("qs_logs") != null) {
            f.put("_qs_logs", q.p("qs_logs"));
        }
        byte[] data = q.files.get("data");
        if (data != null && data.length > 1) {
            st.fotoBytes.put(ft, data);
        }
        f.put("updated_at", Store.now());
        if (st.loseFotos) {
            st.table("fotos").remove(f);
            st.fotoBytes.remove(ft);
        }
        return obj("id", i(f, "id"), "created_at", s(f, "created_at"), "updated_at", s(f, "updated_at"), "deleted_at", s(f, "deleted_at"));
    }

    // ---- download ---------------------------------------------------------------------------

    private List<ObjectNode> logsOf(int tid) {
        List<ObjectNode> logs = st.where("tempo_logs", x -> same(i(x, "teste_id"), tid));
        logs.sort(Comparator.comparing((ObjectNode x) -> String.valueOf(s(x, "timestamp"))).thenComparing(x -> i(x, "id")));
        return logs;
    }

    private ObjectNode find(JsonNode ref) {
        Integer id = i(ref, "id");
        Long ft = l(ref, "field_timestamp");
        ObjectNode t = st.byId("testes", id);
        return t != null ? t : ft == null ? null : st.first("testes", x -> same(l(x, "field_timestamp"), ft));
    }

    /** The app reads these with has() + getInt(), so a JSON null would break it: leave them out instead. */
    private static ObjectNode itemPub(ObjectNode it) {
        ObjectNode o = pub(it);
        for (String k : new String[]{"bloqueado", "leitura_externa", "limite_fotos", "limite_fotos_min", "codigo"}) {
            if (o.path(k).isNull()) {
                o.remove(k);
            }
        }
        return o;
    }

    private ObjectNode itemJson(ObjectNode it) {
        ObjectNode o = itemPub(it);
        ObjectNode tipo = st.byId("tipo_resultados", i(it, "tipo_resultado_id"));
        if (tipo != null) {
            ObjectNode tj = pub(tipo);
            tj.set("opcao_resultados", Store.pubAll(st.where("opcao_resultados", op -> same(i(op, "tipo_resultado_id"), i(tipo, "id")))));
            o.set("tipo_resultado", tj);
        }
        o.set("teste_item_with_trashed_comentarios", Store.pubAll(st.where("teste_item_comentarios",
                c -> same(i(c, "teste_item_id"), i(it, "id")))));
        return o;
    }

    ObjectNode fullTeste(ObjectNode t, boolean thumb) {
        int tid = i(t, "id");
        ObjectNode o = M.createObjectNode();
        for (String k : new String[]{"id", "field_timestamp", "linha_id", "versao", "produto_id", "user_id", "inicio", "fim",
            "liberacao_gerencia_id", "motivo_reprovacao_id", "observacao_reprovacao", "observacao", "atividade_id", "status"}) {
            o.set(k, t.get(k));
        }
        o.putNull("dados");
        o.put("remote_updated_at", s(t, "updated_at"));
        for (String k : new String[]{"created_at", "updated_at", "disabled_at", "deleted_at"}) {
            o.set(k, t.get(k));
        }
        ObjectNode u = st.byId("users", i(t, "user_id"));
        ObjectNode uj = o.putObject("user");
        for (String k : new String[]{"id", "nome", "usuario", "email", "created_at", "updated_at", "deleted_at", "limite_linha", "disabled_at"}) {
            uj.set(k, u == null ? (k.equals("id") ? t.get("user_id") : k.equals("limite_linha") ? M.valueToTree(0) : null) : u.get(k));
        }
        ObjectNode p = st.byId("produtos", i(t, "produto_id"));
        o.set("produto", p == null ? null : obj("id", i(p, "id"), "field_timestamp", l(p, "field_timestamp"), "ri", s(p, "ri")));
        o.set("agregador", s(t, "agregador") == null ? null : obj("nome", s(t, "agregador")));
        o.set("teste_blocos_with_trashed", Store.pubAll(st.where("teste_blocos", x -> same(i(x, "teste_id"), tid))));
        ArrayNode items = o.putArray("teste_items");
        ArrayNode trashed = M.createArrayNode();
        for (ObjectNode it : st.where("teste_items", x -> same(i(x, "teste_id"), tid))) {
            if (thumb ? active(it) : !isSet(it, "deleted_at")) {
                items.add(itemJson(it));
            }
            trashed.add(itemJson(it));
        }
        if (!thumb) {
            o.set("teste_items_with_trashed", trashed);
        }
        ArrayNode logs = o.putArray("teste_tempo_logs_with_disabled");
        logsOf(tid).forEach(x -> logs.add(pub(x)));
        ArrayNode anexos = o.putArray("teste_anexos");
        for (ObjectNode a : st.where("teste_anexos", x -> same(i(x, "teste_id"), tid))) {
            ObjectNode aj = pub(a);
            aj.put("field_timestamp", "ta_" + s(a, "field_timestamp"));
            anexos.add(aj);
        }
        ArrayNode rs = o.putArray("resultado_teste_items");
        for (ObjectNode r : st.where("resultado_teste_items", x -> same(i(x, "teste_id"), tid) && isSet(x, "teste_item_id"))) {
            ObjectNode rj = pub(r);
            ArrayNode ms = rj.putArray("resultado_teste_item_motivo_reprovacaos_with_trashed");
            for (ObjectNode m : st.where("rti_motivos", x -> same(i(x, "resultado_teste_item_id"), i(r, "id")))) {
                ObjectNode mj = pub(m);
                mj.set("resultado_teste_item_motivo_reprovacao_causas_with_trashed",
                        Store.pubAll(st.where("rti_causas", c -> same(i(c, "rti_motivo_id"), i(m, "id")))));
                ms.add(mj);
            }
            rs.add(rj);
        }
        ArrayNode tags = o.putArray("tags");
        t.path("_tags").forEach(n -> tags.add(obj("nome", n.asText())));
        ArrayNode fotos = o.putArray("fotos");
        for (ObjectNode f : st.where("fotos", x -> same(i(x, "teste_id"), tid))) {
            ObjectNode fj = pub(f);
            fj.set("foto_ft", f.get("field_timestamp_origem"));
            ArrayNode fm = fj.putArray("motivo_reprovacaos_with_trashed");
            for (ObjectNode m : st.where("rti_motivos", x -> same(i(x, "teste_id"), tid) && isSet(x, "foto_ft")
                    && same(l(x, "foto_ft"), l(f, "field_timestamp")))) {
                fm.add(obj("id", i(m, "motivo_reprovacao_id"), "pivot", obj("id", i(m, "id"), "field_timestamp",
                        l(m, "field_timestamp"), "observacao", s(m, "observacao"), "created_at", s(m, "created_at"),
                        "updated_at", s(m, "updated_at"), "deleted_at", s(m, "deleted_at"))));
            }
            fotos.add(fj);
        }
        return o;
    }

    private Object testesByBlock(Req q) throws IOException {
        ArrayNode out = M.createArrayNode();
        for (JsonNode ref : q.json("testes")) {
            boolean thumb = ref.has("with_trashed");
            ObjectNode t = find(ref);
            if (t != null && (thumb || q.flag("with_deleted") || !isSet(t, "deleted_at"))) {
                out.add(fullTeste(t, thumb));
            }
        }
        return out;
    }

    private Object atualizados(Req q) throws IOException {
        ArrayNode out = M.createArrayNode();
        Set<Integer> seen = new java.util.HashSet<>();
        for (JsonNode ref : q.json("testes")) {
            ObjectNode t = find(ref);
            if (t == null || (isSet(t, "deleted_at") && !q.flag("with_deleted")) || !seen.add(i(t, "id"))) {
                continue;
            }
            if (s(ref, "updated_at") == null || !s(ref, "updated_at").equals(s(t, "updated_at"))) {
                out.add(obj("id", i(t, "id"), "field_timestamp", l(t, "field_timestamp")));
            }
        }
        return out;
    }

    // ---- constraints and lookups --------------------------------------------------------------

    private static String nullText(String v) {
        return v == null || v.isEmpty() || v.equals("null") ? null : v;
    }

    private static Set<String> tagNames(JsonNode arr) {
        Set<String> names = new TreeSet<>();
        arr.forEach(n -> names.add(n.isObject() ? String.valueOf(s(n, "nome")) : n.asText()));
        return names;
    }

    private boolean sameTeste(ObjectNode t, Integer linha, String ri, String agregador, Set<String> tags) {
        return same(i(t, "linha_id"), linha) && same(String.valueOf(s(t, "individualizador")), String.valueOf(ri))
                && same(nullText(s(t, "agregador")), agregador) && tagNames(t.path("_tags")).equals(tags);
    }

    private Object checkTeste(Req q) throws IOException {
        Integer linhaId = q.integer("linha_id");
        ObjectNode linha = st.byId("linhas", linhaId);
        if (linha == null || !active(linha)) {
            return obj("response", 2, "teste", null);
        }
        Set<String> tags = tagNames(q.json("tags"));
        String agregador = nullText(q.p("agregador"));
        ObjectNode t = st.first("testes", x -> !closed(x) && sameTeste(x, linhaId, q.p("individualizador"), agregador, tags));
        if (t == null) {
            return obj("response", 0, "teste", null);
        }
        ObjectNode tj = obj("id", i(t, "id"), "linha_id", linhaId, "agregador", s(t, "agregador"),
                "individualizador", s(t, "individualizador"), "user_id", i(t, "user_id"),
                "created_at", obj("date", s(t, "created_at") + ".000000"), "updated_at", obj("date", s(t, "updated_at") + ".000000"));
        ArrayNode tj2 = tj.putArray("tags");
        t.path("_tags").forEach(n -> tj2.add(obj("nome", n.asText())));
        return obj("response", 1, "teste", tj);
    }

    /** Process chaining: a linha may start when its previous sibling (by sub_order) approved this product. */
    private Object continuar(Req q) {
        ObjectNode linha = st.byId("linhas", q.integer("linha_id"));
        if (linha == null) {
            return StandInServer.error(404, "Linha não encontrada");
        }
        int order = linha.path("sub_order").asInt(0);
        ObjectNode prev = st.where("linhas", x -> active(x) && same(i(x, "linha_id"), i(linha, "linha_id"))
                && x.path("sub_order").asInt(0) < order).stream()
                .max(Comparator.comparingInt(x -> x.path("sub_order").asInt(0))).orElse(null);
        boolean ok = prev == null || st.first("testes", t -> !isSet(t, "deleted_at") && same(i(t, "linha_id"), i(prev, "id"))
                && same(s(t, "individualizador"), q.p("produto_ri")) && Set.of(1, 3, 4).contains(i(t, "status"))) != null;
        return obj("resposta", ok);
    }

    private Object testesByParams(Req q) throws IOException {
        Set<String> tags = tagNames(q.json("tags"));
        Integer status = q.integer("status");
        Integer max = q.integer("qnt_testes");
        ArrayNode out = M.createArrayNode();
        for (ObjectNode t : st.where("testes", x -> !isSet(x, "deleted_at") && (status == null || same(i(x, "status"), status))
                && sameTeste(x, q.integer("linha_id"), q.p("produto_ri"), nullText(q.p("lote")), tags))) {
            if (max == null || out.size() < max) {
                out.add(obj("id", i(t, "id"), "field_timestamp", l(t, "field_timestamp")));
            }
        }
        return out;
    }

    /** Creates a pending teste with one item and one resultado per active item_teste of the linha's versao. */
    private ObjectNode createTeste(Integer linhaId, String ri, String agregador, Integer atividadeId, Integer userId) {
        ObjectNode linha = st.byId("linhas", linhaId);
        if (linha == null || !active(linha) || ri == null) {
            return null;
        }
        Integer versao = i(linha, "versao");
        ObjectNode t = st.insert("testes");
        int tid = i(t, "id");
        t.put("field_timestamp", st.newFt());
        t.put("linha_id", linhaId);
        t.put("versao", versao);
        t.put("individualizador", ri);
        t.put("agregador", nullText(agregador));
        t.put("atividade_id", atividadeId);
        t.put("user_id", userId);
        t.put("status", 6);
        t.put("inicio", Store.now());
        t.put("produto_id", i(produto(ri), "id"));
        t.putArray("_tags");
        for (ObjectNode b : st.where("blocos", x -> same(i(x, "linha_id"), linhaId) && same(i(x, "versao"), versao) && active(x))) {
            ObjectNode tb = st.insert("teste_blocos");
            tb.put("teste_id", tid);
            tb.put("field_timestamp", st.newFt());
            tb.put("bloco_id", i(b, "id"));
            tb.put("bloco_index", 0);
            for (String k : new String[]{"nome", "descricao", "identificador", "codigo", "is_replicavel"}) {
                tb.set(k, b.get(k));
            }
        }
        for (ObjectNode it : st.where("item_testes", x -> same(i(x, "linha_id"), linhaId) && same(i(x, "versao"), versao) && active(x))) {
            ObjectNode ti = st.insert("teste_items");
            ti.put("teste_id", tid);
            ti.put("field_timestamp", st.newFt());
            ti.put("item_teste_id", i(it, "id"));
            for (String k : new String[]{"nome", "descricao", "formula", "tipo_resultado_id", "bloco_id", "codigo", "identificador",
                "bloqueado", "leitura_externa", "limite_fotos", "limite_fotos_min"}) {
                ti.set(k, it.get(k));
            }
            String pre = it.path("is_valor_default").asInt(0) > 0 ? s(it, "valor_default") : null;
            ti.put("pre_valor", pre);
            ti.put("teste_item_index", 0);
            ObjectNode tb = st.first("teste_blocos", x -> same(i(x, "teste_id"), tid) && same(i(x, "bloco_id"), i(it, "bloco_id")));
            ti.put("teste_bloco_id", tb == null ? null : i(tb, "id"));
            ObjectNode r = st.insert("resultado_teste_items");
            r.put("teste_id", tid);
            r.put("field_timestamp", st.newFt());
            r.put("teste_item_id", i(ti, "id"));
            r.put("resultado", pre);
            r.put("status", 6);
            r.putNull("opcao_resultado_id");
            r.putNull("resultado_extra");
            r.putNull("codigo");
        }
        syncAtividade(t);
        return t;
    }

    private Object criar(Req q) {
        JsonNode b = q.body == null ? M.createObjectNode() : q.body;
        Integer user = i(b, "user_id") != null ? i(b, "user_id") : q.userId;
        ObjectNode t = createTeste(i(b, "linha"), s(b, "ri"), s(b, "agregador"), i(b, "atividade_id"), user);
        return t == null ? StandInServer.error(404, "Linha inválida ou indisponível")
                : obj("id", i(t, "id"), "field_timestamp", l(t, "field_timestamp"));
    }

    private Object custom(Req q) {
        Integer linhaId = q.integer("linha_id");
        String lote = nullText(q.p("lote"));
        ObjectNode t = st.first("testes", x -> !closed(x) && same(i(x, "linha_id"), linhaId)
                && same(s(x, "individualizador"), q.p("ri")) && same(nullText(s(x, "agregador")), lote));
        if (t == null) {
            t = createTeste(linhaId, q.p("ri"), lote, q.integer("atividade_id"), q.userId);
        }
        if (t == null) {
            return StandInServer.error(404, "Linha inválida ou indisponível");
        }
        ObjectNode p = st.byId("produtos", i(t, "produto_id"));
        ObjectNode o = M.createObjectNode();
        o.set("produto", obj("id", i(p, "id"), "field_timestamp", l(p, "field_timestamp"), "ri", s(p, "ri")));
        ArrayNode items = o.putArray("teste_items");
        int tid = i(t, "id");
        for (ObjectNode it : st.where("teste_items", x -> same(i(x, "teste_id"), tid) && !isSet(x, "deleted_at"))) {
            ObjectNode ij = itemPub(it);
            ij.put("descricao", s(it, "descricao") == null ? "" : s(it, "descricao"));
            items.add(ij);
        }
        return o;
    }

    // ---- time control ---------------------------------------------------------------------------

    String tempoStatus(ObjectNode t) {
        if (closed(t)) {
            return "finalizado";
        }
        List<ObjectNode> logs = logsOf(i(t, "id"));
        logs.removeIf(x -> isSet(x, "deleted_at"));
        if (logs.isEmpty()) {
            return "nao_iniciado";
        }
        ObjectNode last = logs.get(logs.size() - 1);
        if (!last.path("is_pause").asBoolean()) {
            return "em_progresso";
        }
        return last.path("is_automatic").asBoolean() ? "pausado_automaticamente" : "pausado_manualmente";
    }

    private Object running(Req q) {
        Integer linha = q.integer("linha");
        for (ObjectNode t : st.where("testes", x -> same(i(x, "linha_id"), linha) && !closed(x))) {
            List<ObjectNode> logs = logsOf(i(t, "id"));
            if ("em_progresso".equals(tempoStatus(t)) && same(i(logs.get(logs.size() - 1), "user_id"), q.userId)) {
                return obj("teste_id", i(t, "id"), "has_observacao", logs.stream().anyMatch(x -> s(x, "observacao") != null));
            }
        }
        return obj("teste_id", null, "has_observacao", false);
    }

    private Object tempoLog(Req q, boolean pause) {
        JsonNode b = q.body == null ? M.createObjectNode() : q.body;
        ObjectNode t = st.byId("testes", i(b, "testeId"));
        if (t == null) {
            return StandInServer.error(404, "Teste não encontrado");
        }
        String status = tempoStatus(t);
        if (status.equals("finalizado") || pause != status.equals("em_progresso")) {
            return StandInServer.error(409, "Tempo do teste está " + status);
        }
        ObjectNode lg = st.insert("tempo_logs");
        lg.put("teste_id", i(t, "id"));
        lg.put("user_id", q.userId);
        lg.put("inicio", s(b, "inicio") != null ? s(b, "inicio") : Store.now());
        lg.put("timestamp", s(b, "timestamp") != null ? s(b, "timestamp") : Store.now());
        lg.put("is_pause", pause);
        // as the app's own starts: a running log is a start with is_automatic true
        lg.put("is_automatic", !pause || i(b, "isAutomatic") != null && i(b, "isAutomatic") == 1);
        lg.put("field_timestamp", st.newFt());
        lg.put("uid", s(b, "uid") != null ? s(b, "uid") : UUID.randomUUID().toString());
        lg.put("observacao", pause ? s(b, "observacao") : null);
        return pub(lg);
    }

    // ---- ML ----------------------------------------------------------------------------------

    /** Mean luminance 0..1 of the image (or of its bytes when it does not decode). */
    private static double brightness(byte[] img) {
        try {
            BufferedImage bi = javax.imageio.ImageIO.read(new ByteArrayInputStream(img));
            if (bi != null) {
                double sum = 0;
                int n = 0;
                for (int y = 0; y < bi.getHeight(); y += Math.max(1, bi.getHeight() / 32)) {
                    for (int x = 0; x < bi.getWidth(); x += Math.max(1, bi.getWidth() / 32)) {
                        int rgb = bi.getRGB(x, y);
                        sum += (0.299 * ((rgb >> 16) & 0xFF) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF)) / 255.0;
                        n++;
                    }
                }
                return sum / n;
            }
        } catch (IOException ignored) {
            // fall back to the raw bytes
        }
        double sum = 0;
        for (byte v : img) {
            sum += v & 0xFF;
        }
        return sum / img.length / 255.0;
    }

    private Object mlSolve(Req q) {
        ObjectNode item = st.byId("item_testes", Integer.valueOf(q.p("path_item_teste_id")));
        List<ObjectNode> ops = item == null ? List.of() : st.where("opcao_resultados",
                op -> same(i(op, "tipo_resultado_id"), i(item, "tipo_resultado_id")) && active(op));
        if (ops.isEmpty()) {
            return new Reply(404, StandInServer.error(404, "Item sem opções para classificar"));
        }
        Long fotoFt = q.lng("foto_ft");
        byte[] img = q.files.get("data");
        if (img == null || img.length <= 1) {
            img = st.fotoBytes.get(fotoFt);
        }
        if (img == null || img.length == 0) {
            return new Reply(404, StandInServer.error(404, "Imagem não encontrada"));
        }
        // Brighter images score towards the first opcao (by id), darker ones towards the last.
        ops.sort(Comparator.comparing(op -> i(op, "id")));
        double pos = (1 - brightness(img)) * ops.size();
        int idx = Math.min(ops.size() - 1, (int) pos);
        double frac = pos - Math.floor(pos);
        float confidence = (float) (0.5 + 0.5 * (1 - Math.abs(frac - 0.5) * 2));
        ObjectNode op = ops.get(idx);
        ObjectNode art = st.first("ml_artifacts", a -> same(i(a, "ml_modelo_grupo_id"), i(item, "ml_modelo_grupo_id")));
        if (art == null && !st.table("ml_artifacts").isEmpty()) {
            art = st.table("ml_artifacts").get(0);
        }
        int resX = q.integer("res_x") == null ? 800 : q.integer("res_x");
        int resY = q.integer("res_y") == null ? 600 : q.integer("res_y");
        ObjectNode ml = st.insert("ml_fotos");
        ml.put("opcao_resultado_id", i(op, "id"));
        ml.put("ml_artifact_id", art == null ? null : i(art, "id"));
        ml.put("item_teste_id", i(item, "id"));
        ml.put("foto_ft", fotoFt);
        ml.put("field_timestamp", st.newFt());
        ml.put("resultado", s(op, "nome"));
        for (String k : new String[]{"source", "flash_status", "camera_type", "user_id"}) {
            ml.put(k, q.integer(k));
        }
        ml.put("res_x", resX);
        ml.put("res_y", resY);
        ObjectNode mj = pub(ml);
        mj.set("ml_artifact", art == null ? obj("model_type", null, "model_name", null, "model_version", null, "model_handler", null)
                : obj("model_type", s(art, "model_type"), "model_name", s(art, "model_name"),
                "model_version", s(art, "model_version"), "model_handler", s(art, "model_handler")));
        // the box spans the whole image, given as fractions of its size (the app scales them by the bitmap's size)
        mj.putArray("ml_foto_objects").add(obj("x1", 0.0, "y1", 0.0, "x2", 1.0, "y2", 1.0, "confidence", confidence,
                "opcao_resultado_id", i(op, "id"), "resultado", s(op, "nome"), "ml_artifact_id", ml.get("ml_artifact_id"),
                "ml_foto_id", i(ml, "id"), "result_label", s(op, "nome")));
        String resultado = String.valueOf(i(op, "id"));
        ObjectNode rti = st.byId("resultado_teste_items", q.integer("rti_id"));
        if (rti != null) {
            rti.put("opcao_resultado_id", i(op, "id"));
            rti.put("resultado", resultado);
            rti.put("status", i(op, "status"));
            rti.put("updated_at", Store.now());
            ObjectNode t = st.byId("testes", i(rti, "teste_id"));
            if (t != null) {
                t.put("updated_at", Store.now());
            }
        }
        ObjectNode out = M.createObjectNode();
        out.set("ml_foto", mj);
        out.set("rti", obj("resultado", resultado, "resultado_extra", rti == null ? null : s(rti, "resultado_extra")));
        return out;
    }
}
