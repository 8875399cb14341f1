// Stand-in for the app's backend server: login, users, reference data, linhas, searches, atividades.
package br.com.lorbeno.qualitystorm.standin;

import static br.com.lorbeno.qualitystorm.standin.Store.M;
import static br.com.lorbeno.qualitystorm.standin.Store.active;
import static br.com.lorbeno.qualitystorm.standin.Store.i;
import static br.com.lorbeno.qualitystorm.standin.Store.isSet;
import static br.com.lorbeno.qualitystorm.standin.Store.pub;
import static br.com.lorbeno.qualitystorm.standin.Store.pubAll;
import static br.com.lorbeno.qualitystorm.standin.Store.s;
import static br.com.lorbeno.qualitystorm.standin.Store.same;

import br.com.lorbeno.qualitystorm.standin.StandInServer.Reply;
import br.com.lorbeno.qualitystorm.standin.StandInServer.Req;
import br.com.lorbeno.qualitystorm.standin.StandInServer.Route;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.mindrot.jbcrypt.BCrypt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

class RefRoutes {

    static final int PER_PAGE = 10;

    private final Store st;

    RefRoutes(Store st) {
        this.st = st;
    }

    void register(Map<String, Route> r) {
        r.put("get_datetime", q -> obj("datetime", Store.now(), "timezone",
                ZonedDateTime.now(ZoneId.systemDefault()).getOffset().getId().replace("Z", "+00:00")));
        r.put("get_basic_info", this::basicInfo);
        r.put("get_version", q -> obj("version", st.meta.path("version").asText("1.9.3.50.252")));
        r.put("get_client_info", q -> obj("ip_address", q.ip));
        r.put("oauth/access_token", this::accessToken);
        r.put("oauth/login", q -> oauth(q, 0));
        r.put("oauth/associar-conta", q -> oauth(q, 1));
        r.put("oauth/criar-usuario", q -> oauth(q, 2));
        r.put("get_user_status", this::userStatus);
        r.put("post_user_status", this::postUserStatus);
        r.put("post_login_attempt", this::loginAttempt);
        r.put("get_usuarios", this::usuarios);
        r.put("get_grupos", this::grupos);
        r.put("get_empresas", q -> list("empresas", q));
        r.put("get_system_configs", q -> list("system_configs", q));
        r.put("get_labels", q -> list("labels", q));
        r.put("get_tags", q -> list("tags", q));
        r.put("get_listas_dinamicas", q -> list("listas_dinamicas", q));
        r.put("get_justificativa_liberacoes", q -> list("justificativa_liberacoes", q));
        r.put("get_justificativa_liberacao_linhas", q -> list("justificativa_liberacao_linhas", q));
        r.put("get_motivo_reprovacoes", q -> linked("motivo_reprovacoes", "motivo_reprovacao_linhas", "motivo_reprovacao_id", q));
        r.put("get_motivo_reprovacao_linhas", q -> links("motivo_reprovacao_linhas", q));
        r.put("get_causas", q -> linked("causas", "causas_linhas", "causa_id", q));
        r.put("get_causas_linhas", q -> links("causas_linhas", q));
        r.put("get_tipo_resultados", q -> tipos(q, false));
        r.put("get_opcao_resultados", q -> tipos(q, true));
        r.put("get_tipo_opcao_resultados_by_linha", this::tipoOpcaoByLinha);
        r.put("get_usuario_linhas", q -> list("user_linhas", q));
        r.put("get_automacao_by_linha", this::automacao);
        r.put("get_linhas", this::linhas);
        r.put("get_linhas_tree_by_block", this::linhasTree);
        r.put("get_item_testes_by_linha_block", this::itemTestesByLinha);
        r.put("get_item_testes_by_linha_null", q -> pubAll(st.where("item_testes", it -> !isSet(it, "linha_id") && visible(it, q))));
        r.put("get_blocos_by_params", q -> pubAll(st.where("blocos",
                b -> same(i(b, "linha_id"), q.integer("linha_id")) && same(i(b, "versao"), q.integer("versao")) && !isSet(b, "deleted_at"))));
        r.put("get_thumb_item_teste", this::thumb);
        r.put("get_individualizador_predefinido", q -> predefinido(q, "individualizador_predefinidos", "ri"));
        r.put("get_agregador_predefinido", q -> predefinido(q, "agregador_predefinidos", "nome"));
        r.put("get_lista_dinamica_opensearch", this::listaSearch);
        r.put("get_atividade_users", q -> atividades(q, true));
        r.put("get_atividades", q -> atividades(q, false));
        r.put("get_atividade_anexo_url", q -> st.byId("atividades", q.integer("atividade_id")) == null
                ? StandInServer.error(404, "Atividade não encontrada")
                : obj("url", "http://" + q.host + "/anexo/atividade/" + q.integer("atividade_id")));
        r.put("anexo", this::anexo);
        r.put("post_remote_debug", this::remoteDebug);
    }

    static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int k = 0; k < kv.length; k += 2) {
            o.set((String) kv[k], M.valueToTree(kv[k + 1]));
        }
        return o;
    }

    /** Deleted rows only with with_trashed/with_deleted, disabled ones also with with_disabled; timestamp = changed after. */
    static boolean visible(ObjectNode row, Req q) {
        boolean trashed = q.flag("with_trashed") || q.flag("with_deleted");
        if (isSet(row, "deleted_at") && !trashed) {
            return false;
        }
        if (isSet(row, "disabled_at") && !trashed && !q.flag("with_disabled")) {
            return false;
        }
        Long ts = q.lng("timestamp");
        return ts == null || Store.ms(row) > ts;
    }

    private ArrayNode list(String table, Req q) {
        return pubAll(st.where(table, row -> visible(row, q)));
    }

    // ---- session -------------------------------------------------------------------------

    private Object basicInfo(Req q) {
        ObjectNode o = ((ObjectNode) st.meta.path("basic_info")).deepCopy();
        o.put("linhas_count", st.where("linhas", Store::active).size());
        return o;
    }

    private String newToken(ObjectNode user) {
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, i(user, "id"));
        user.put("has_logged_in", 1);
        return token;
    }

    private boolean checkPassword(ObjectNode user, String password) {
        try {
            return user != null && password != null && !isSet(user, "deleted_at") && isSet(user, "_password")
                    && BCrypt.checkpw(password, s(user, "_password"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Object accessToken(Req q) {
        ObjectNode user = st.userByLogin(q.p("username"));
        if (!checkPassword(user, q.p("password"))) {
            return obj("access_token", null);
        }
        return obj("access_token", newToken(user), "token_type", "Bearer", "user_id", i(user, "id"));
    }

    /** mode 0 = sign in, 1 = bind an existing account, 2 = create the account. */
    private Object oauth(Req q, int mode) {
        JsonNode b = q.body == null ? M.createObjectNode() : q.body;
        String key = s(b, "validation_key");
        boolean valid = false;
        for (int d = 0; d <= 1 && key != null && !valid; d++) {
            try {
                valid = BCrypt.checkpw("QualityStorm." + LocalDate.now().minusDays(d), key);
            } catch (IllegalArgumentException e) {
                break;
            }
        }
        if (!valid) {
            return StandInServer.error(403, "validation_key inválida");
        }
        JsonNode ud = b.path("user_data");
        String oid = s(ud, "id");
        String email = s(ud, "email");
        ObjectNode user = st.first("users", u -> !isSet(u, "deleted_at") && ((oid != null && oid.equals(s(u, "external_id")))
                || (email != null && email.equalsIgnoreCase(s(u, "external_email")))));
        if (mode == 1) {
            JsonNode cr = b.path("credentials");
            user = st.userByLogin(s(cr, "username"));
            if (!checkPassword(user, s(cr, "password"))) {
                return obj("access_token", null);
            }
            user.put("external_id", oid);
            user.put("external_email", email);
            user.put("updated_at", Store.now());
        } else if (mode == 2 && user == null) {
            if (email == null || st.userByLogin(email) != null || s(ud, "app_password") == null) {
                return StandInServer.error(409, "Usuário já existe ou dados incompletos");
            }
            ObjectNode grupo = st.table("grupos").get(0);
            user = st.insert("users");
            user.put("usuario", email);
            user.put("email", email);
            user.put("nome", s(ud, "name") == null ? email : s(ud, "name"));
            user.put("limite_linha", 0);
            user.put("permissao", i(grupo, "permissao"));
            user.put("grupo_id", i(grupo, "id"));
            user.put("external_id", oid);
            user.put("external_email", email);
            user.put("pwd_changed_at", Store.now());
            user.put("_password", BCrypt.hashpw(s(ud, "app_password"), BCrypt.gensalt(10)));
            user.put("_acc_status", 0);
        }
        if (user == null) {
            return obj("access_token", null);
        }
        return obj("access_token", newToken(user), "user_id", i(user, "id"));
    }

    private ObjectNode userOf(Req q) {
        Integer id = q.integer("user_id");
        return id != null ? st.byId("users", id) : st.userByLogin(q.p("username"));
    }

    private Object userStatus(Req q) {
        ObjectNode u = userOf(q);
        if (u == null) {
            return StandInServer.error(404, "Usuário não encontrado");
        }
        return obj("user_id", i(u, "id"), "acc_status", u.path("_acc_status").asInt(0),
                "acc_status_changed_at", s(u, "_acc_status_changed_at"), "pwd_changed_at", s(u, "pwd_changed_at"));
    }

    private Object postUserStatus(Req q) {
        ObjectNode u = st.byId("users", q.integer("user_id"));
        if (u == null || q.integer("acc_status") == null) {
            return StandInServer.error(404, "Usuário não encontrado");
        }
        u.put("_acc_status", q.integer("acc_status"));
        u.put("_acc_status_changed_at", q.p("acc_status_changed_at") != null ? q.p("acc_status_changed_at") : Store.now());
        u.put("updated_at", Store.now());
        return obj("id", i(u, "id"));
    }

    private Object loginAttempt(Req q) {
        ObjectNode a = st.insert("login_attempts");
        for (String k : new String[]{"usuario", "user_id", "result", "ip", "origem"}) {
            a.put(k, q.p(k));
        }
        return obj("id", i(a, "id"));
    }

    private Object usuarios(Req q) {
        if (q.p("with_username") != null) {
            ObjectNode u = st.userByLogin(q.p("with_username"));
            return u == null ? M.createArrayNode() : M.createArrayNode().add(pub(u));
        }
        return list("users", q);
    }

    private Object grupos(Req q) {
        if (q.p("with_username") != null) {
            ObjectNode u = st.userByLogin(q.p("with_username"));
            ObjectNode g = u == null ? null : st.byId("grupos", i(u, "grupo_id"));
            return g == null ? M.createArrayNode() : M.createArrayNode().add(pub(g));
        }
        return list("grupos", q);
    }

    // ---- motivos, causas, tipos ----------------------------------------------------------------

    private Object linked(String table, String linkTable, String fk, Req q) {
        Integer linha = q.integer("linha_id");
        return pubAll(st.where(table, row -> visible(row, q) && (linha == null || row.path("vinculado_linha").asInt(0) == 0
                || st.first(linkTable, l -> same(i(l, "linha_id"), linha) && same(i(l, fk), i(row, "id"))) != null)));
    }

    private Object links(String table, Req q) {
        Integer linha = q.integer("linha_id");
        return pubAll(st.where(table, row -> visible(row, q) && (linha == null || same(i(row, "linha_id"), linha))));
    }

    private Set<Integer> tipoIdsOf(Integer linha, Integer versao) {
        return st.where("item_testes", it -> same(i(it, "linha_id"), linha) && same(i(it, "versao"), versao))
                .stream().map(it -> i(it, "tipo_resultado_id")).collect(Collectors.toSet());
    }

    private Object tipos(Req q, boolean opcoes) {
        Integer linha = q.integer("linha_id");
        Set<Integer> ids = linha == null ? null : tipoIdsOf(linha, q.integer("versao"));
        if (opcoes) {
            return pubAll(st.where("opcao_resultados", o -> visible(o, q) && (ids == null || ids.contains(i(o, "tipo_resultado_id")))));
        }
        return pubAll(st.where("tipo_resultados", t -> visible(t, q) && (ids == null || ids.contains(i(t, "id")))));
    }

    private Object tipoOpcaoByLinha(Req q) throws IOException {
        Set<Integer> ids = new HashSet<>();
        for (JsonNode l : q.json("linhas")) {
            ids.addAll(tipoIdsOf(i(l, "id"), i(l, "versao")));
        }
        ObjectNode o = M.createObjectNode();
        o.set("tipo_resultados", pubAll(st.where("tipo_resultados", t -> ids.contains(i(t, "id")) && visible(t, q))));
        o.set("opcao_resultados", pubAll(st.where("opcao_resultados", op -> ids.contains(i(op, "tipo_resultado_id")) && visible(op, q))));
        return o;
    }

    private Object automacao(Req q) {
        Integer linha = q.integer("linha_id");
        return pubAll(st.where("automacoes", a -> active(a) && same(i(a, "_evento"), q.integer("tipo"))
                && contains(a.path("linhas"), linha)));
    }

    private static boolean contains(JsonNode arr, Integer v) {
        for (JsonNode n : arr) {
            if (v != null && n.asInt(-1) == v) {
                return true;
            }
        }
        return false;
    }

    // ---- linhas ---------------------------------------------------------------------------

    /** Linha ids the user may see (its user_linha rows plus their ancestors), or null when unrestricted. */
    private Set<Integer> allowedLinhas(ObjectNode user) {
        if (user == null || user.path("limite_linha").asInt(0) != 1) {
            return null;
        }
        Set<Integer> ids = new HashSet<>();
        for (ObjectNode ul : st.where("user_linhas", x -> same(i(x, "user_id"), i(user, "id")) && active(x))) {
            for (ObjectNode l : path(i(ul, "linha_id"))) {
                ids.add(i(l, "id"));
            }
        }
        return ids;
    }

    /** The linha and its ancestors up to the root, root first. */
    private List<ObjectNode> path(Integer linhaId) {
        List<ObjectNode> out = new ArrayList<>();
        ObjectNode l = st.byId("linhas", linhaId);
        while (l != null && !out.contains(l)) {
            out.add(0, l);
            l = st.byId("linhas", i(l, "linha_id"));
        }
        return out;
    }

    ObjectNode linhaJson(ObjectNode l, boolean withData) {
        ObjectNode o = pub(l);
        Integer id = i(l, "id");
        List<ObjectNode> items = st.where("item_testes", it -> same(i(it, "linha_id"), id));
        ObjectNode qv = o.putObject("qnt_versao");
        if (i(l, "versao") != null) {
            qv.put(String.valueOf(i(l, "versao")), 0);
        }
        for (ObjectNode it : items) {
            if (active(it) && i(it, "versao") != null) {
                String v = String.valueOf(i(it, "versao"));
                qv.put(v, qv.path(v).asInt(0) + 1);
            }
        }
        ArrayNode ul = o.putArray("usuarios_linhas");
        st.where("user_linhas", x -> same(i(x, "linha_id"), id) && !isSet(x, "deleted_at"))
                .forEach(x -> ul.add(obj("id", i(x, "user_id"), "disabled_at", s(x, "disabled_at"))));
        ArrayNode cl = o.putArray("causas_linhas");
        st.where("causas_linhas", x -> same(i(x, "linha_id"), id) && !isSet(x, "deleted_at"))
                .forEach(x -> cl.add(obj("id", i(x, "causa_id"), "disabled_at", s(x, "disabled_at"))));
        o.set("blocos", pubAll(st.where("blocos", b -> same(i(b, "linha_id"), id))));
        o.set("individualizador_predefinidos", pubAll(st.where("individualizador_predefinidos", x -> same(i(x, "linha_id"), id))));
        o.set("agregador_predefinidos", pubAll(st.where("agregador_predefinidos", x -> same(i(x, "linha_id"), id))));
        if (withData) {
            o.set("item_testes", pubAll(items));
        }
        return o;
    }

    private Object linhas(Req q) {
        ObjectNode user = q.integer("user_id") != null ? st.byId("users", q.integer("user_id")) : st.byId("users", q.userId);
        Set<Integer> allowed = allowedLinhas(user);
        boolean withData = !"false".equalsIgnoreCase(q.p("with_data"));
        Predicate<ObjectNode> ok = l -> allowed == null || allowed.contains(i(l, "id"));
        List<ObjectNode> rows;
        Integer lastId = q.integer("last_id");
        if (lastId != null) {
            Integer limit = q.integer("limit");
            rows = st.where("linhas", l -> ok.test(l) && i(l, "id") > lastId && active(l));
            rows.sort(Comparator.comparing(l -> i(l, "id")));
            if (limit != null && limit > 0 && rows.size() > limit) {
                rows = rows.subList(0, limit);
            }
        } else {
            rows = st.where("linhas", l -> ok.test(l) && visible(l, q));
        }
        ArrayNode out = M.createArrayNode();
        rows.forEach(l -> out.add(linhaJson(l, withData)));
        return out;
    }

    private Object linhasTree(Req q) throws IOException {
        ArrayNode out = M.createArrayNode();
        Long ts = q.lng("timestamp");
        for (JsonNode ref : q.json("linhas")) {
            List<ObjectNode> chain = path(i(ref, "id"));
            if (ts != null && chain.stream().allMatch(l -> Store.ms(l) <= ts)) {
                continue;
            }
            chain.forEach(l -> out.add(linhaJson(l, true)));
        }
        return out;
    }

    private Object itemTestesByLinha(Req q) throws IOException {
        ArrayNode out = M.createArrayNode();
        boolean any = false;
        for (JsonNode ref : q.json("linhas")) {
            List<ObjectNode> items = st.where("item_testes", it -> same(i(it, "linha_id"), i(ref, "id"))
                    && same(i(it, "versao"), i(ref, "versao")) && !isSet(it, "deleted_at"));
            any |= !items.isEmpty();
            out.add(pubAll(items));
        }
        return any ? out : M.createArrayNode();
    }

    private Object thumb(Req q) throws IOException {
        ObjectNode it = st.byId("item_testes", q.integer("item_teste_id"));
        if (it == null || s(it, "path") == null || s(it, "path").isEmpty()) {
            return new Reply(404, StandInServer.error(404, "Sem imagem"));
        }
        return jpeg(i(it, "id"), 96, 96);
    }

    static byte[] jpeg(int seed, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((seed % 12) / 12f, 0.5f, 0.9f)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    // ---- searches --------------------------------------------------------------------------

    static ObjectNode page(List<? extends JsonNode> rows, Integer pageParam) {
        int total = rows.size();
        int last = Math.max(1, (total + PER_PAGE - 1) / PER_PAGE);
        int page = pageParam == null || pageParam < 1 ? 1 : pageParam;
        ArrayNode data = M.createArrayNode();
        rows.stream().skip((long) (page - 1) * PER_PAGE).limit(PER_PAGE).forEach(data::add);
        ObjectNode o = M.createObjectNode();
        o.set("data", data);
        o.put("total", total);
        o.put("current_page", page);
        o.put("last_page", last);
        o.put("per_page", PER_PAGE);
        return o;
    }

    private Object predefinido(Req q, String table, String field) {
        String search = q.p("search") == null || q.p("search").equals("*") ? "" : q.p("search").toLowerCase();
        List<JsonNode> values = new ArrayList<>();
        st.where(table, x -> same(i(x, "linha_id"), q.integer("linha_id")) && active(x)
                && String.valueOf(s(x, field)).toLowerCase().contains(search))
                .forEach(x -> values.add(x.get(field)));
        return page(values, q.integer("page"));
    }

    private Object listaSearch(Req q) {
        ObjectNode lista = st.byId("listas_dinamicas", q.integer("lista_dinamica_id"));
        if (lista == null || isSet(lista, "deleted_at")) {
            return StandInServer.error(404, "Lista dinâmica não encontrada");
        }
        ObjectNode user = st.byId("users", q.userId);
        List<String> cols = new ArrayList<>();
        for (JsonNode g : lista.path("grupos")) {
            if (user != null && contains(g.path("ids"), i(user, "grupo_id"))) {
                g.path("colunas").forEach(c -> cols.add(c.asText()));
            }
        }
        ObjectNode labels = M.createObjectNode();
        for (JsonNode d : lista.path("dados")) {
            if (cols.isEmpty() || cols.contains(s(d, "coluna"))) {
                labels.put(s(d, "coluna"), s(d, "exibicao"));
            }
        }
        String busca = q.p("busca") == null ? "" : q.p("busca").toLowerCase();
        String campo = q.p("filters[filter_campo]");
        List<JsonNode> rows = new ArrayList<>();
        for (JsonNode rec : lista.path("_registros")) {
            ObjectNode row = M.createObjectNode();
            labels.fieldNames().forEachRemaining(c -> row.set(c, rec.get(c)));
            boolean hit = busca.isEmpty() || labels.properties().stream()
                    .anyMatch(e -> String.valueOf(s(rec, e.getKey())).toLowerCase().contains(busca));
            if (hit && (campo == null || matches(s(rec, campo), q.p("filters[filter_condicao]"), q.p("filters[filter_valor]")))) {
                rows.add(row);
            }
        }
        ObjectNode res = M.createObjectNode();
        res.set("data", page(rows, q.integer("page")));
        res.set("labels", labels);
        return M.createArrayNode().add(res);
    }

    /** Condition codes as the app's opcoes use them (0 =, 1 <, 2 <=, 3 >, 4 >=, 5 !=, 6 contains, 7 not contains) or symbols. */
    static boolean matches(String value, String cond, String ref) {
        if (value == null || ref == null) {
            return false;
        }
        int cmp;
        try {
            cmp = Double.compare(Double.parseDouble(value), Double.parseDouble(ref));
        } catch (NumberFormatException e) {
            cmp = value.compareToIgnoreCase(ref);
        }
        switch (String.valueOf(cond).toLowerCase()) {
            case "1": case "<": return cmp < 0;
            case "2": case "<=": return cmp <= 0;
            case "3": case ">": return cmp > 0;
            case "4": case ">=": return cmp >= 0;
            case "5": case "!=": case "<>": return cmp != 0;
            case "6": case "like": case "contem": return value.toLowerCase().contains(ref.toLowerCase());
            case "7": case "not like": return !value.toLowerCase().contains(ref.toLowerCase());
            default: return cmp == 0;
        }
    }

    // ---- atividades ------------------------------------------------------------------------

    private Object atividades(Req q, boolean links) {
        Integer uid = q.integer("user_id") != null ? q.integer("user_id") : q.userId;
        String since = q.p("with_updated_at");
        Predicate<ObjectNode> changed = row -> since == null ? !isSet(row, "deleted_at")
                : String.valueOf(s(row, "updated_at")).compareTo(since) > 0;
        List<ObjectNode> mine = st.where("atividade_users", au -> same(i(au, "user_id"), uid));
        if (links) {
            return pubAll(mine.stream().filter(changed).collect(Collectors.toList()));
        }
        Set<Integer> ids = mine.stream().filter(au -> !isSet(au, "deleted_at")).map(au -> i(au, "atividade_id")).collect(Collectors.toSet());
        ArrayNode out = M.createArrayNode();
        for (ObjectNode a : st.where("atividades", a -> ids.contains(i(a, "id")) && changed.test(a))) {
            int status = a.path("status").asInt(0);
            if (!q.flag("status_all") && (status == 1 || status == 10)) {
                continue;
            }
            ObjectNode o = pub(a);
            ObjectNode t = st.first("testes", x -> same(i(x, "atividade_id"), i(a, "id")) && !isSet(x, "deleted_at"));
            o.set("teste", t == null ? null : obj("id", i(t, "id"), "field_timestamp", Store.l(t, "field_timestamp")));
            out.add(o);
        }
        return out;
    }

    private Object anexo(Req q) {
        String[] p = q.p("path_anexo").split("/");
        ObjectNode row = p.length < 2 ? null : p[0].equals("atividade") ? st.byId("atividades", Integer.valueOf(p[1]))
                : st.byId("teste_anexos", Integer.valueOf(p[1]));
        if (row == null || !isSet(row, "_conteudo")) {
            return new Reply(404, StandInServer.error(404, "Arquivo não encontrado"));
        }
        return s(row, "_conteudo");
    }

    private Object remoteDebug(Req q) {
        byte[] data = q.files.getOrDefault("data", new byte[0]);
        st.debugFiles.add(data);
        ObjectNode d = st.insert("remote_debug");
        d.put("user_id", q.integer("user_id"));
        d.put("size", data.length);
        return obj("id", i(d, "id"));
    }
}
