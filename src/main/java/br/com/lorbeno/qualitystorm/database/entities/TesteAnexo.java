/*
 * Maps one attachment row in "teste_anexos", linking a stored file to a test and to a result item.
 * It also feeds a single-row view holder through ORMEntityViewHolderData: the icons, title,
 * subtitle and formatted creation time. The constructor stamps fieldTimestamp with the current
 * time, and it is the only column here flagged mustSync. getAnexoUrl fetches the file's URL
 * through a REST call and hands it to a listener, or hands over null when the app is offline.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetTesteAnexoUrlREST;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

@SuppressWarnings("unused")
@TableAttribute(name = "teste_anexos")
public class TesteAnexo extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData {

    @TableColumnAttribute(name = "teste_local_id", dataType = ORMDataType.INTEGER)
    private Integer testeLocalId;

    /**
     * The only column in this class declared nullable.
     */
    @TableColumnAttribute(name = "teste_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeId;

    @TableColumnAttribute(name = "nome_original", dataType = ORMDataType.TEXT)
    private String nomeOriginal;

    @TableColumnAttribute(name = "arquivo", dataType = ORMDataType.TEXT)
    private String arquivo;

    @TableColumnAttribute(name = "tipo_record", dataType = ORMDataType.INTEGER)
    private Integer tipoRecord;

    @TableColumnAttribute(name = "resultado_teste_item_id", dataType = ORMDataType.INTEGER)
    private Integer resultadoTesteItemdId;

    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp;

    @TableColumnAttribute(name = "link_s3", dataType = ORMDataType.TEXT)
    private String linkS3;

    @TableColumnAttribute(name = "arquivo_local", dataType = ORMDataType.TEXT)
    private String localFile;

    /**
     * Every new instance starts with the current wall-clock time in milliseconds;
     * setFieldTimestamp replaces it, for example when values are copied from elsewhere.
     */
    public TesteAnexo(){
        this.fieldTimestamp = System.currentTimeMillis();
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }

    public String getNomeOriginal() {
        return nomeOriginal;
    }

    public void setNomeOriginal(String nomeOriginal) {
        this.nomeOriginal = nomeOriginal;
    }

    public String getArquivo() {
        return arquivo;
    }

    public void setArquivo(String arquivo) {
        this.arquivo = arquivo;
    }

    public Integer getTipoRecord() {
        return tipoRecord;
    }

    public void setTipoRecord(Integer tipoRecord) {
        this.tipoRecord = tipoRecord;
    }

    public Integer getResultadoTesteItemdId() {
        return resultadoTesteItemdId;
    }

    public void setResultadoTesteItemdId(Integer resultadoTesteItemdId) {
        this.resultadoTesteItemdId = resultadoTesteItemdId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public String getLinkS3() {
        return linkS3;
    }

    public void setLinkS3(String linkS3) {
        this.linkS3 = linkS3;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }

    /**
     * Receives the URL from getAnexoUrl, which may be null when there is no connection.
     */
    public interface  TesteAnexoAttachmentUrlListener{
        void onReceiveUrl(String url);
    }


    /**
     * Busca no servidor a URL real do anexo.
     */
    @SuppressWarnings("ConstantConditions")
    public void getAnexoUrl(final TesteAnexoAttachmentUrlListener webServicelistener){
        // When offline, the listener is called at once with null and no request is built, so
        // listeners must handle a null URL.
        if(!AppServices.getInstance().getNetworkService().isAppConnected()){
            webServicelistener.onReceiveUrl(null);
            return;
        }

        GetTesteAnexoUrlREST anexoUrl = new GetTesteAnexoUrlREST();
        // execute returns the result directly, so this method blocks until the call finishes and
        // then invokes the listener on the same thread with whatever came back.
        String urlResult = anexoUrl.execute(this);
        webServicelistener.onReceiveUrl(urlResult);
    }

    @Override
    public Integer getResourceIconLeft() {
        return R.drawable.ic_attachment_grey_24dp;
    }

    @Override
    public Integer getResourceIconRight(){
        if(getNomeOriginal() != null){
            String mimetype = FileUtils.getMimeType(getNomeOriginal());
            if("application/pdf".equals(mimetype)){
                return R.drawable.ic_picture_as_pdf_grey_32dp;
            }else if("image/*".equals(mimetype)){
                return R.drawable.ic_photo_black_32dp;
            }
        }

        return null;
    }

    @Override
    public Boolean hasChild() {
        // Attachment rows never expand into child rows.
        return false;
    }

    @Override
    public String getTitle() {
        return getNomeOriginal();
    }

    @Override
    public String getSubtitle() {
        // The subtitle is the name of the test item behind the linked result item. It is an empty
        // string when no result item id is set or no row has that id.
        if(this.resultadoTesteItemdId != null){
            ResultadoTesteItem item = findById(ResultadoTesteItem.class, resultadoTesteItemdId);
            if(item != null){
                return item.testeItem().getNome();
            }
        }

        return "";
    }

    @Override
    public String getTimestamp() {
       // createdAt is held as an ISO date-time string. It is parsed and reformatted for the device
       // locale, and an empty string is shown when it is absent.
       if(getCreatedAt() != null){

           return DateUtils.formatToLocaleDateTime(DateUtils.parseDateFromIsoDateTime(getCreatedAt()));
       }
        else{
           return "";
       }
    }

}
