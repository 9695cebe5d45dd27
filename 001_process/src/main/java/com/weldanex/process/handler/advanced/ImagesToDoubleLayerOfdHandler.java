/*
 * Converts the images listed in sourceFileUrls into one double-layer OFD document, optionally with
 * metadata and attachments. doProcess downloads the images and names each one from its URL. It
 * writes them to temp files, then has buildAttachments download every attachment into its own temp
 * file wrapped in a Group of name, description and file. The conversion client writes the OFD into
 * an in-memory stream whose bytes are returned. The finally block removes the image temp files and
 * every attachment temp file, whether or not conversion succeeds.
 */
package com.weldanex.process.handler.advanced;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;
import com.yh.scofd.agent.wrapper.model.Group;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * JPG/图片转双层OFD处理器
 * <p>
 * 支持元数据和附件
 * </p>
 */
@Component
public class ImagesToDoubleLayerOfdHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(ImagesToDoubleLayerOfdHandler.class);
    public static final String ABILITY_CODE = "IMAGES_TO_DOUBLE_LAYER_OFD";

    public ImagesToDoubleLayerOfdHandler(ConversionServiceClient client, StorageService storageService, RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // doProcess reads this same key with no null check of its own, so it depends on this rule
        // that the list is present and non-empty.
        List<String> urls = getListParam(params, "sourceFileUrls");
        if (urls == null || urls.isEmpty()) {
            throw new BizException(ErrorCode.PARAM_ERROR, "sourceFileUrls不能为空");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        // 下载所有图片文件
        List<String> urls = getListParam(params, "sourceFileUrls");
        List<byte[]> dataList = downloadFiles(urls);
        List<String> fileNames = urls.stream()
                .map(url -> {
                    // Takes the last path segment as the name, e.g. "files/a/scan1.jpg" gives
                    // "scan1.jpg", while a bare fileId such as "abc123" gives "image.jpg"; every
                    // entry without a slash therefore gets that same name.
                    int idx = url.lastIndexOf('/');
                    return idx >= 0 ? url.substring(idx + 1) : "image.jpg";
                })
                .collect(Collectors.toList());

        // 获取元数据和附件参数
        Map<String, String> metas = getMapParam(params, "metas");
        List<Map<String, Object>> attachments = getListOfMapParam(params, "attachments");

        List<File> tempFiles = writeTempFiles(dataList, fileNames);
        // Declared before the try so the finally block can still clean up groups added before a
        // failure part-way through.
        List<Group<String, String, File>> attachmentGroups = new ArrayList<>();

        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 构建附件列表
            buildAttachments(attachments, attachmentGroups);
            client.imagesToDoubleLayerOFD(tempFiles, out, metas, attachmentGroups);
            return out.toByteArray();
        } catch (IOException e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转双层OFD失败: " + e.getMessage(), e);
        } finally {
            deleteTempFiles(tempFiles);
            // Each group's type() is handed to deleteTempFile, which disposes of the attachment
            // temp file built for that group.
            attachmentGroups.forEach(group -> deleteTempFile(group.type()));
        }
    }

    /**
     * 构建附件列表
     * <p>
     * JSON参数格式: [{"name":"附件名称","description":"附件描述","attachmentUrl":"fileId或URL","fileName":"文件名"}]
     * </p>
     *
     * @param attachments      附件参数列表
     * @param attachmentGroups 写入附件Group (name, description, File对象)，已写入的临时文件由调用方删除
     */
    private void buildAttachments(List<Map<String, Object>> attachments, List<Group<String, String, File>> attachmentGroups) {
        // A null or empty attachment list leaves the groups empty, so the client gets no
        // attachments.
        if (attachments != null) {
            for (Map<String, Object> attachment : attachments) {
                // These casts and the download below sit outside the inner try, so a non-String
                // value or a failed download is not rewrapped as PARAM_ERROR.
                String name = (String) attachment.get("name");
                String description = (String) attachment.get("description");
                String attachmentUrl = (String) attachment.get("attachmentUrl");

                // 下载附件文件
                byte[] attachmentData = downloadFile(attachmentUrl);

                // 写入临时文件，使用attachment中指定的文件名，否则使用默认名
                try {
                    // The default applies only when the key is absent; a key present with a null
                    // value yields null.
                    String attachFileName = (String) attachment.getOrDefault("fileName", "attach.dat");
                    File attachFile = writeTempFile(attachmentData, attachFileName);

                    Group<String, String, File> group = new Group<>(name, description, attachFile);
                    // Adding to the caller's list at once, rather than returning a new list, lets
                    // the caller's finally delete files even if a later attachment throws.
                    attachmentGroups.add(group);
                } catch (Exception e) {
                    throw new BizException(ErrorCode.PARAM_ERROR, "构建附件失败: " + e.getMessage(), e);
                }
            }
        }
    }
}
