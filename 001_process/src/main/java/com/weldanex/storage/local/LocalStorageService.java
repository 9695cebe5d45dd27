/*
 * Stores uploaded streams as plain files under a fixed root and reads them back. upload puts each
 * file in a year/month/day directory for the current date and returns that relative path as the
 * storage key, with size and SM3 hash. download and checkIsFileKey resolve the same key against
 * the root. The encrypt, temporary, sm4KeyHex and plain arguments are accepted but not used.
 */
package com.weldanex.storage.local;

import com.weldanex.storage.core.StorageService;
import com.weldanex.storage.dto.StorageUploadResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * 本地磁盘存储：root 下 yyyy/MM/dd/&lt;name&gt;，明文保存（不加密，sm4KeyHex 为 null，忽略传入的密钥），SM3 摘要。
 */
public class LocalStorageService implements StorageService {

    private static final DateTimeFormatter DAY_DIR = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private final Path root;

    public LocalStorageService(Path root) {
        // Made absolute and normalized once, so every key resolves against the same base.
        this.root = root.toAbsolutePath().normalize();
    }

    @Override
    public StorageUploadResult upload(String fileName, InputStream in, boolean encrypt, boolean temporary) throws IOException {
        // Keys always use forward slashes. An upload with the same name on the same day reuses the
        // path, and since newOutputStream truncates by default, it replaces the earlier file.
        String key = LocalDate.now().format(DAY_DIR) + "/" + fileName;
        Path target = root.resolve(key);
        Files.createDirectories(target.getParent());
        SM3Digest sm3 = new SM3Digest();
        byte[] buf = new byte[8192];
        long size = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            // Each chunk is hashed and written in the same pass, so the hash covers exactly the
            // stored bytes, and size grows after each chunk. The input stream is read to its end
            // but not closed here.
            for (int n; (n = in.read(buf)) != -1; size += n) {
                sm3.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        }
        byte[] hash = new byte[sm3.getDigestSize()];
        sm3.doFinal(hash, 0);
        return StorageUploadResult.builder()
                .storageType("LOCAL")
                .storagePath(key)
                .fileSize(size)
                .sm3Hash(Hex.toHexString(hash))
                .build();
    }

    @Override
    public InputStream download(String storagePath, String sm4KeyHex) {
        if (!checkIsFileKey(storagePath)) {
            // Missing, blank, unresolvable or non-regular paths give null rather than an
            // exception.
            return null;
        }
        try {
            return Files.newInputStream(resolve(storagePath));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public InputStream download(String storagePath, String sm4KeyHex, boolean plain) throws IOException {
        InputStream in = download(storagePath, sm4KeyHex);
        if (in == null) {
            // Turns the null result of the two-argument download into FileNotFoundException.
            throw new FileNotFoundException("存储文件不存在: " + storagePath);
        }
        return in;
    }

    @Override
    public boolean checkIsFileKey(String storagePath) {
        Path file = resolve(storagePath);
        return file != null && Files.isRegularFile(file);
    }

    /** 存储路径 -> root 下的文件；空或非法时为 null */
    private Path resolve(String storagePath) {
        if (storagePath == null || storagePath.isBlank()) {
            return null;
        }
        try {
            return root.resolve(storagePath);
        } catch (InvalidPathException e) {
            return null;
        }
    }
}
