/*
 * Declares the med-index calls under /internal/index, found by service name through OpenFeign. One
 * call reads a stored file's storage metadata, and the other posts a batch of output files for
 * automatic import into a user's personal documents.
 */
package com.weldanex.api.client;

import com.weldanex.api.dto.IndexFileStorageMetaDTO;
import com.weldanex.api.dto.PersonalDocAutoImportRequest;
import com.weldanex.api.dto.PersonalDocAutoImportResult;
import com.weldanex.common.result.Result;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * med-index：文件索引
 */
@FeignClient(name = "med-index", path = "/internal/index")
public interface IndexFeignClient {

    /**
     * fileId is a primitive long, so a caller has to supply a concrete id and cannot send null.
     */
    @GetMapping("/files/{fileId}/storage-meta")
    Result<IndexFileStorageMetaDTO> getFileStorageMeta(@PathVariable("fileId") long fileId);

    @PostMapping("/personal-docs/auto-import")
    Result<PersonalDocAutoImportResult> autoImportOperationResult(@RequestBody PersonalDocAutoImportRequest request);
}
