package com.weldanex.storage.core;

import com.weldanex.storage.dto.StorageUploadResult;

import java.io.IOException;
import java.io.InputStream;

/**
 * 文件存储。存储路径形如 yyyy/MM/dd/&lt;name&gt;，最后一段即存储名。
 */
public interface StorageService {

    /** 保存文件（流由调用方关闭）；encrypt/temporary 为存储端的可选处理标志。 */
    StorageUploadResult upload(String fileName, InputStream in, boolean encrypt, boolean temporary) throws IOException;

    /** 读取文件；不存在或无法读取时返回 null。 */
    InputStream download(String storagePath, String sm4KeyHex);

    /** 读取文件；不存在时抛 IOException。 */
    InputStream download(String storagePath, String sm4KeyHex, boolean plain) throws IOException;

    /** 是否为已存在文件的存储路径 */
    boolean checkIsFileKey(String storagePath);
}
