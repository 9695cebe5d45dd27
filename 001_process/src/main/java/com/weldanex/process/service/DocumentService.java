package com.weldanex.process.service;

import com.weldanex.common.dto.PageResult;
import com.weldanex.process.dto.document.DocumentCreateRequest;
import com.weldanex.process.dto.document.DocumentQueryRequest;
import com.weldanex.process.dto.document.DocumentTreeVO;
import com.weldanex.process.dto.document.DocumentUpdateRequest;
import com.weldanex.process.dto.document.DocumentVO;

import java.util.List;

/**
 * 文档管理服务接口
 * <p>
 * 提供文档的创建、修改、查询（列表/树形）以及目录结构管理等核心业务方法。
 */
public interface DocumentService {

    /**
     * 创建文档（目录或文件）
     *
     * @param request 文档创建请求
     * @return 创建后的文档VO
     */
    DocumentVO createDocument(DocumentCreateRequest request);

    /**
     * 根据ID获取文档详情
     *
     * @param id 文档ID
     * @return 文档VO
     */
    DocumentVO getDocument(Long id);

    /**
     * 更新文档信息
     *
     * @param id      文档ID
     * @param request 更新请求
     * @return 更新后的文档VO
     */
    DocumentVO updateDocument(Long id, DocumentUpdateRequest request);

    /**
     * 删除文档
     *
     * @param id 文档ID
     */
    void deleteDocument(Long id);

    /**
     * 分页查询文档列表
     *
     * @param request 查询请求（含分页参数和搜索条件）
     * @return 分页结果
     */
    PageResult<DocumentVO> queryDocuments(DocumentQueryRequest request);

    /**
     * 根据父目录ID查询子文档列表（非分页）
     *
     * @param parentId 父目录ID
     * @return 文档VO列表
     */
    List<DocumentVO> listDocumentsByParentId(Long parentId);

    /**
     * 移动文档到另一个目录
     *
     * @param id          文档ID
     * @param newParentId 目标父目录ID
     * @return 移动后的文档VO
     */
    DocumentVO moveDocument(Long id, Long newParentId);

    /**
     * 获取文档目录树结构
     * <p>
     * 构建以指定目录为根的树形结构。
     *
     * @param id 根目录ID
     * @return 树形结构VO列表
     */
    List<DocumentTreeVO> getDirectoryTree(Long id);

    /**
     * 获取以指定根目录为起点的文档树
     * <p>
     * 构建以 rootId 为根节点的树形结构。
     *
     * @param rootId 作为树根节点的目录ID
     * @return 树形结构VO列表
     */
    List<DocumentTreeVO> getDirectoryTreeByRoot(Long rootId);
}
