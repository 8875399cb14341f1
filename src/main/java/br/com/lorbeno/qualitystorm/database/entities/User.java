/*
 * Maps the users table to an entity and adds lookups, relations and permission checks on top of
 * the ORMEntity base. Static finders run where-clause queries and return the first match or null,
 * while instance methods load related rows by matching this user's id or grupoId. linhas()
 * combines the limite_linha flag with the user's UserLinha pivots and the Linha tree to decide
 * which linhas the user may see. Several getters put defaults in place of null columns, and the
 * permission checks compare permissao against the GROUP_ constants, where a smaller number grants
 * more.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

@TableAttribute(name = "users")
public class User extends ORMEntity {
    /**
     * Values compared against permissao (not grupoId) by the checks at the end of the class; a
     * smaller value is a higher rank, so 0 passes every check and 5 passes none.
     */
    public static final int GROUP_ADMIN = 0;
    public static final int GROUP_MANAGER = 1;
    public static final int GROUP_COORDINATOR = 2;
    public static final int GROUP_OPERATOR = 3;
    public static final int GROUP_EXECUTOR = 4;
    public static final int GROUP_VIEWER = 5;

    /**
     * Values of limiteLinha; only 1 turns on the per-user linha filter in linhas(), and a null
     * column reads as 0.
     */
    public static final int LIMITE_LINHA_DESABILITADO = 0;
    public static final int LIMITE_LINHA_HABILITADO = 1;

    public static final int LANG_INHERITED = 0;
    public static final int LANG_PT_BR = 1;
    public static final int LANG_EN = 2;

    /**
     * Values of modoExecucao; 3 is also what getModoExecucao returns when the column is null.
     */
    public static final int MODO_EXECUCAO_DEFAULT = 0;
    public static final int MODO_EXECUCAO_ONLY_AGENDA = 1;
    public static final int MODO_EXECUCAO_ONLY_ESPONANEO = 2;
    public static final int MODO_EXECUCAO_INHERITED = 3;

    public static final int ACCOUNT_STATUS_OK = 0;
    public static final int ACCOUNT_STATUS_PWD_EXPIRED = 1;
    public static final int ACCOUNT_STATUS_NO_PASSWORD = 2;
    public static final int ACCOUNT_STATUS_MAX_LOGIN_ATTEMPTS_REACHED = 3;
    public static final int ACCOUNT_STATUS_BLOCKED_BY_ADMIN = 4;
    public static final int ACCOUNT_STATUS_BLOCKED_BY_INACTIVITY = 5;
    public static final int ACCOUNT_STATUS_BLOCKED_BY_NOT_CONFIGURED = 6;

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "usuario", dataType = ORMDataType.TEXT)
    private String usuario;
    @TableColumnAttribute(name = "oauth_id_token", dataType = ORMDataType.TEXT)
    private String oauthIdToken;
    @TableColumnAttribute(name = "password", dataType = ORMDataType.TEXT, isNullable = true)
    private String password;
    @TableColumnAttribute(name = "limite_linha", dataType = ORMDataType.INTEGER)
    private Integer limiteLinha;
    @TableColumnAttribute(name = "email", dataType = ORMDataType.TEXT)
    private String email;
    @TableColumnAttribute(name = "grupo_id", dataType = ORMDataType.INTEGER)
    private Integer grupoId;
    @TableColumnAttribute(name = "last_login", dataType = ORMDataType.TEXT)
    private String lastLogin;
    @TableColumnAttribute(name = "has_logged_in", dataType = ORMDataType.BOOLEAN)
    private Boolean hasLoggedIn;
    @TableColumnAttribute(name = "pwd_changed_at", dataType = ORMDataType.TEXT)
    private String passwordChangedAt;
    @TableColumnAttribute(name = "acc_status", dataType = ORMDataType.INTEGER)
    private Integer accountStatus;
    @TableColumnAttribute(name = "acc_status_changed_at", dataType = ORMDataType.TEXT)
    private String accountStatusChangedAt;
    @TableColumnAttribute(name = "lang", dataType = ORMDataType.INTEGER)
    private Integer lang;
    @TableColumnAttribute(name = "pwd_failed_tries", dataType = ORMDataType.INTEGER)
    private Integer passwordFailedTries;
    @TableColumnAttribute(name = "modo_execucao", dataType = ORMDataType.INTEGER)
    private Integer modoExecucao;
    @TableColumnAttribute(name = "permissao_botoes", dataType = ORMDataType.INTEGER)
    private Integer permissaoBotoes;
    @TableColumnAttribute(name = "permissao_botao_aprovar", dataType = ORMDataType.BOOLEAN)
    private Boolean permissaoBotaoAprovarHabilitado;
    @TableColumnAttribute(name = "permissao_botao_reprovar", dataType = ORMDataType.BOOLEAN)
    private Boolean permissaoBotaoReprovarHabilitado;
    @TableColumnAttribute(name = "permissao_botao_liberar", dataType = ORMDataType.BOOLEAN)
    private Boolean permissaoBotaoLiberarHabilitado;
    @TableColumnAttribute(name = "external_id", dataType = ORMDataType.TEXT)
    private String externalId;
    @TableColumnAttribute(name = "external_email", dataType = ORMDataType.TEXT)
    private String externalEmail;
    /**
     * Mapped to roles_mask but read as a single group code by the permission checks below. The
     * default 255 equals no GROUP_ constant, so a new User, such as one from createUser, fails
     * every check until this is set.
     */
    @TableColumnAttribute(name = "roles_mask", dataType = ORMDataType.INTEGER)
    private Integer permissao = 255;
    @TableColumnAttribute(name = "atualizacao_linha_timestamp", dataType = ORMDataType.LONG)
    private Long atualizacaoLinhaTimestamp;

    /**
     * Case-insensitive lookup: the argument is lower-cased and trimmed and compared with
     * lower(usuario), so " Op1 " matches a stored "OP1". The argument must not be null because
     * toLowerCase is called on it. Returns the first row if several match, or null when none does.
     */
    public static User findByUsuario(String usuario) {
        List<User> users = findByWhereClause(
                User.class,
                "lower(usuario) = ?",
                new String[]{usuario.toLowerCase().trim()},
                null,
                null
        );
        return !ListUtils.isEmpty(users) ? users.get(0) : null;
    }

    /**
     * Unlike findByUsuario, the match is exact and case-sensitive; only the argument is trimmed.
     * Returns the first match or null, and a null argument throws on trim().
     */
    public static User findByExternalId(String externalId) {
        List<User> users = findByWhereClause(
                User.class,
                "external_id = ?",
                new String[]{externalId.trim()},
                null,
                null
        );
        return !ListUtils.isEmpty(users) ? users.get(0) : null;
    }

    /**
     * Returns every user with a stored password, most recent last_login first; the parameter array
     * is empty because the clause has no placeholders.
     */
    public static List<User> findByPasswordNotNull() {
        return ORMEntity.findByWhereClause(
                User.class,
                "password IS NOT NULL",
                new String[]{},
                "last_login",
                "desc"
        );
    }

    /**
     * Inserts a row with only usuario set, so permissao keeps the field default 255 and the other
     * columns stay null; the returned object is the one insert() was called on.
     */
    public static User createUser(String usuario) {
        User user = new User();
        user.setUsuario(usuario);
        user.insert();
        return user;
    }

    /**
     * Both relation lists select rows of the named table whose user_id column equals this user's
     * id.
     */
    public List<Teste> testes() {
        return joinByValue(getId(), Teste.class, "user_id");
    }

    public List<AtividadeUser> atividades() {
        return joinByValue(getId(), AtividadeUser.class, "user_id");
    }

    /**
     * Returns null without querying when grupoId is null; otherwise matches grupoId against the
     * Grupo id column and takes the first row, or null if no Grupo has that id.
     */
    public Grupo grupo() {
        if (grupoId == null) {
            return null;
        }
        List<Grupo> grupos = joinByValue(grupoId, Grupo.class, "id");
        return !grupos.isEmpty() ? grupos.get(0) : null;
    }

    public List<UserLinha> userLinhas() {
        return UserLinha.findByValue(UserLinha.class, getId(), "user_id");
    }

    /**
     * With the limit off, every Linha is returned. With it on, each assigned linha is followed by
     * its ancestors up to the root and then its descendants down to the leaves, so assigning one
     * mid-level linha grants its whole branch. Results are appended without de-duplication, so two
     * assigned linhas under the same parent both add that parent.
     */
    public List<Linha> linhas() {
        List<Linha> allowedLinhas = new ArrayList<>();
        if (!isLimiteLinhaHabilitado()) {
            allowedLinhas = ORMEntity.list(Linha.class);
        } else {
            for (Linha linha : getAllowedLinhas()) {
                allowedLinhas.add(linha);
                List<Linha> parentLinhas = linha.getLinhasParentToRoot();
                if (!parentLinhas.isEmpty()) {
                    allowedLinhas.addAll(parentLinhas);
                }
                List<Linha> childLinhas = linha.getLinhasChildToLeaf();
                if (childLinhas != null && !childLinhas.isEmpty()) {
                    allowedLinhas.addAll(childLinhas);
                }
            }
        }
        return allowedLinhas;
    }

    /**
     * Resolves each UserLinha pivot of this user to its Linha, skipping pivots for which linha()
     * returns null, so such a pivot grants nothing.
     */
    private List<Linha> getAllowedLinhas() {
        List<UserLinha> userLinhas = userLinhas();
        List<Linha> linhas = new ArrayList<>();
        for (UserLinha userLinha : userLinhas) {
            Linha linha = userLinha.linha();
            if (linha != null) {
                linhas.add(linha);
            }
        }
        return linhas;
    }

    public boolean isValid() {
        return getId() != null;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getOauthIdToken() {
        return oauthIdToken;
    }

    public void setOauthIdToken(String oauthIdToken) {
        this.oauthIdToken = oauthIdToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A null column reads as LIMITE_LINHA_DESABILITADO (0), and the setter stores 0 for null, so
     * callers never get null here.
     */
    public Integer getLimiteLinha() {
        return limiteLinha != null ? limiteLinha : LIMITE_LINHA_DESABILITADO;
    }

    public void setLimiteLinha(Integer limiteLinha) {
        if (limiteLinha == null) limiteLinha = LIMITE_LINHA_DESABILITADO;
        this.limiteLinha = limiteLinha;
    }

    /**
     * Reads the field directly, so only an exact 1 enables the filter; null, 0 or any other number
     * such as 2 leave linhas() returning every Linha.
     */
    public boolean isLimiteLinhaHabilitado() {
        return limiteLinha != null && limiteLinha == LIMITE_LINHA_HABILITADO;
    }

    /**
     * Returns an empty string in place of null, so callers can use the result without a null
     * check.
     */
    public String getEmail() {
        return email == null ? "" : email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getPermissao() {
        return permissao;
    }

    public void setPermissao(Integer permissao) {
        this.permissao = permissao;
    }

    public Integer getGrupoId() {
        return grupoId;
    }

    public void setGrupoId(Integer grupoId) {
        this.grupoId = grupoId;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Returns the boxed column value, which is null when has_logged_in holds no value.
     */
    public Boolean isLoggedIn() {
        return hasLoggedIn;
    }

    public void setHasLoggedIn(Boolean hasLoggedIn) {
        this.hasLoggedIn = hasLoggedIn;
    }

    public String getPasswordChangedAt() {
        return passwordChangedAt;
    }

    public void setPasswordChangedAt(String passwordChangedAt) {
        this.passwordChangedAt = passwordChangedAt;
    }

    public Integer getAccountStatus() {
        return accountStatus;
    }

    public void setAccountStatus(Integer accountStatus) {
        this.accountStatus = accountStatus;
    }

    public String getAccountStatusChangedAt() {
        return accountStatusChangedAt;
    }

    public void setAccountStatusChangedAt(String accountStatusChangedAt) {
        this.accountStatusChangedAt = accountStatusChangedAt;
    }

    public Integer getLang() {
        return lang;
    }

    public void setLang(Integer lang) {
        this.lang = lang;
    }

    public Integer getPasswordFailedTries() {
        return passwordFailedTries;
    }

    public void setPasswordFailedTries(Integer passwordFailedTries) {
        this.passwordFailedTries = passwordFailedTries;
    }

    /**
     * A null column reads as MODO_EXECUCAO_INHERITED (3); the setter stores null as given, unlike
     * setLimiteLinha.
     */
    public Integer getModoExecucao() {
        return modoExecucao != null ? modoExecucao : MODO_EXECUCAO_INHERITED;
    }

    public void setModoExecucao(Integer modoExecucao) {
        this.modoExecucao = modoExecucao;
    }

    public Integer getPermissaoBotoes() {
        return permissaoBotoes;
    }

    public void setPermissaoBotoes(Integer permissaoBotoes) {
        this.permissaoBotoes = permissaoBotoes;
    }

    public Boolean isPermissaoBotaoAprovarHabilitado() {
        return permissaoBotaoAprovarHabilitado;
    }

    public void setPermissaoBotaoAprovarHabilitado(Boolean permissaoBotaoAprovarHabilitado) {
        this.permissaoBotaoAprovarHabilitado = permissaoBotaoAprovarHabilitado;
    }

    public Boolean isPermissaoBotaoReprovarHabilitado() {
        return permissaoBotaoReprovarHabilitado;
    }

    public void setPermissaoBotaoReprovarHabilitado(Boolean permissaoBotaoReprovarHabilitado) {
        this.permissaoBotaoReprovarHabilitado = permissaoBotaoReprovarHabilitado;
    }

    public Boolean isPermissaoBotaoLiberarHabilitado() {
        return permissaoBotaoLiberarHabilitado;
    }

    public void setPermissaoBotaoLiberarHabilitado(Boolean permissaoBotaoLiberarHabilitado) {
        this.permissaoBotaoLiberarHabilitado = permissaoBotaoLiberarHabilitado;
    }

    public void setAtualizacaoLinhaTimestamp(Long atualizacaoLinhaTimestamp) {
        this.atualizacaoLinhaTimestamp = atualizacaoLinhaTimestamp;
    }

    public Long getAtualizacaoLinhaTimestamp() {
        return atualizacaoLinhaTimestamp;
    }

    public boolean hasAtualizacaoLinhaTimestamp() {
        return atualizacaoLinhaTimestamp != null;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getExternalEmail() {
        return externalEmail;
    }

    public void setExternalEmail(String externalEmail) {
        this.externalEmail = externalEmail;
    }

    /**
     * Only groups 0 and 1 pass, one rank narrower than hasDeletePermission, which also admits 2.
     */
    public boolean hasLiberarPermission() {
        return permissao == GROUP_ADMIN || permissao == GROUP_MANAGER;
    }

    public boolean hasDeletePermission() {
        return permissao == GROUP_ADMIN
                || permissao == GROUP_MANAGER
                || permissao == GROUP_COORDINATOR;
    }

    public boolean isAdmin() {
        return permissao == GROUP_ADMIN;
    }

    /**
     * The Up checks chain upward: each returns true if the check for the next higher rank does,
     * else compares with its own group. For permissao 2, isExecutorUp calls isOperatorUp,
     * isCoordinatorUp, isManagerUp and isAdmin; the comparisons with 0 and 1 fail, then
     * isCoordinatorUp matches 2 and true passes back down the chain.
     */
    public boolean isManagerUp() {
        if (isAdmin()) return true;
        return permissao == GROUP_MANAGER;
    }

    public boolean isCoordinatorUp() {
        if (isManagerUp()) return true;
        return permissao == GROUP_COORDINATOR;
    }

    public boolean isOperatorUp() {
        if (isCoordinatorUp()) return true;
        return permissao == GROUP_OPERATOR;
    }

    /**
     * Admits groups 0 through 4; GROUP_VIEWER (5), the default 255 and any other value fail.
     */
    public boolean isExecutorUp() {
        if (isOperatorUp()) return true;
        return permissao == GROUP_EXECUTOR;
    }
}
