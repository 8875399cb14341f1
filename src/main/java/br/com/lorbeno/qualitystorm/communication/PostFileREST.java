/*
 * Zips one file into a temporary archive and posts it as multipart data to "post_remote_debug",
 * with the logged user's id when there is one. The parameters go on the URL and gzip is off. The
 * temporary zip is deleted after the attempt. The result is true unless an IOException occurs,
 * even when no upload happened.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PostFileREST {

    private File mFile;

    public boolean execute(File file) {
        mFile = file;
        List<RESTParam> urlParams = new ArrayList<>();
        if (UserSession.hasUserLogged()) {
            Integer userId = UserSession.getLoggedUser().getId();
            if (userId != null) {
                urlParams.add(new RESTParam("user_id", userId.toString()));
            }
        }
        try {
            File zipFile = FileUtils.createTempFile(".zip");
            // The post is sent only when zipping reports success and the archive is not empty.
            if (FileUtils.zip(zipFile, new File[]{file}) && FileUtils.length(zipFile) > 0) {
                RESTApi.RESTBuilder.newBuilder()
                        .method(RESTApi.Method.POST)
                        .uri("post_remote_debug")
                        .formParamsBody(urlParams)
                        .gzip(false)
                        .paramsOnUrl(true)
                        .multipartInputStream(new FileInputStream(zipFile))
                        .multipartFilename(zipFile.getName())
                        .build().readEmpty();
            }
            if (zipFile.exists()) {
                FileUtils.forceDelete(zipFile);
            }
            // True also covers the case where zipping failed and nothing was posted.
            return true;
        } catch (IOException ex) {
            QLog.e(PostFileREST.class, ex);
        }
        return false;
    }
}
