/*
 * Offers internal REST endpoints for a folder-style document tree: create, read, update and delete
 * by numeric id, paged querying, listing a folder's children, moving a node and reading directory
 * trees. Every handler delegates to DocumentService and wraps its return value in Result.success.
 * Ids arrive as Long path variables, so a non-numeric id fails type conversion and is rejected
 * before any handler runs.
 */
package com.weldanex.process.controller;

import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.Result;
import com.weldanex.process.dto.document.DocumentCreateRequest;
import com.weldanex.process.dto.document.DocumentMoveRequest;
import com.weldanex.process.dto.document.DocumentQueryRequest;
import com.weldanex.process.dto.document.DocumentTreeVO;
import com.weldanex.process.dto.document.DocumentUpdateRequest;
import com.weldanex.process.dto.document.DocumentVO;
import com.weldanex.process.service.DocumentService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 文档管理接口控制器。
 */
@Tag(name = "Document Management", description = "文档管理接口")
@RestController
@RequestMapping("/internal/process/document")
public class DocumentController {

    /**
     * This is the controller's only dependency, injected through the constructor.
     */
    private final DocumentService documentService;

    public DocumentController(DocumentService documentService) {
        this.documentService = documentService;
    }

    /**
     * 创建文档
     */
    @Operation(summary = "创建文档")
    @PostMapping
    public Result<DocumentVO> createDocument(@Valid @RequestBody DocumentCreateRequest request) {
        // @Valid checks the create request's constraints before the service is called; the update
        // and move bodies are checked the same way.
        DocumentVO document = documentService.createDocument(request);
        return Result.success(document);
    }

    /**
     * 查询文档详情
     */
    @Operation(summary = "查询文档详情")
    @GetMapping("/{id}")
    public Result<DocumentVO> getDocument(@PathVariable("id") Long id) {
        DocumentVO document = documentService.getDocument(id);
        return Result.success(document);
    }

    /**
     * 更新文档信息
     */
    @Operation(summary = "更新文档信息")
    @PutMapping("/{id}")
    public Result<DocumentVO> updateDocument(@PathVariable("id") Long id, @Valid @RequestBody DocumentUpdateRequest request) {
        DocumentVO document = documentService.updateDocument(id, request);
        return Result.success(document);
    }

    /**
     * 删除文档
     */
    @Operation(summary = "删除文档")
    @DeleteMapping("/{id}")
    public Result<Void> deleteDocument(@PathVariable("id") Long id) {
        documentService.deleteDocument(id);
        return Result.success();
    }

    /**
     * 分页查询文档列表
     */
    @Operation(summary = "分页查询文档列表")
    @PostMapping("/query")
    public Result<PageResult<DocumentVO>> queryDocuments(@RequestBody DocumentQueryRequest request) {
        // Unlike the create, update and move bodies, this body carries no @Valid, so its
        // constraint annotations are not checked before the service receives it.
        PageResult<DocumentVO> result = documentService.queryDocuments(request);
        return Result.success(result);
    }

    /**
     * 根据父文件夹ID查询文档列表
     */
    @Operation(summary = "根据父文件夹ID查询文档列表")
    @GetMapping("/list")
    public Result<List<DocumentVO>> listDocumentsByParentId(@RequestParam("parentId") Long parentId) {
        // parentId is a required query parameter. If it is left out, Spring rejects the request
        // before this method runs.
        List<DocumentVO> documents = documentService.listDocumentsByParentId(parentId);
        return Result.success(documents);
    }

    /**
     * 移动文档
     */
    @Operation(summary = "移动文档")
    @PatchMapping("/{id}/move")
    public Result<DocumentVO> moveDocument(@PathVariable("id") Long id, @Valid @RequestBody DocumentMoveRequest request) {
        // Only targetParentId is read from the move body; the document id comes from the path.
        DocumentVO document = documentService.moveDocument(id, request.getTargetParentId());
        return Result.success(document);
    }

    /**
     * 获取目录树
     */
    @Operation(summary = "获取目录树")
    @GetMapping("/tree")
    public Result<List<DocumentTreeVO>> getDirectoryTree(@RequestParam(value = "ownId", required = false) Long ownId) {
        // ownId is optional, and when it is absent the service receives null.
        List<DocumentTreeVO> tree = documentService.getDirectoryTree(ownId);
        return Result.success(tree);
    }

    /**
     * 获取指定根目录下的目录树
     */
    @Operation(summary = "获取指定根目录下的目录树")
    @GetMapping("/tree/root/{rootId}")
    public Result<List<DocumentTreeVO>> getDirectoryTreeByRoot(@PathVariable("rootId") Long rootId) {
        // The rootId path variable selects the subtree. The literal /tree/root prefix keeps this
        // route apart from GET /tree, which takes ownId as a query parameter instead.
        List<DocumentTreeVO> tree = documentService.getDirectoryTreeByRoot(rootId);
        return Result.success(tree);
    }
}
