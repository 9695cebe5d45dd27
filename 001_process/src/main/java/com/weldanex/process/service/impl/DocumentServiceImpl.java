/*
 * Stores documents and directories as rows linked by a parent id, where a null parent means top
 * level, and offers create, read, update, move, delete, paged search and tree views over them.
 * Writes that place a document under a parent first reject a same-named sibling through
 * checkDuplicateName. Update and move also use isDescendant to refuse a parent that is the
 * document itself or lies beneath it. Deletion and tree building both recurse over the parent
 * links, and every result is copied into a view object.
 */
package com.weldanex.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.weldanex.common.dto.PageResult;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.dto.document.DocumentCreateRequest;
import com.weldanex.process.dto.document.DocumentQueryRequest;
import com.weldanex.process.dto.document.DocumentTreeVO;
import com.weldanex.process.dto.document.DocumentUpdateRequest;
import com.weldanex.process.dto.document.DocumentVO;
import com.weldanex.process.entity.Document;
import com.weldanex.process.mapper.DocumentMapper;
import com.weldanex.process.service.DocumentService;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文档服务实现类
 */
@Service
@RequiredArgsConstructor
public class DocumentServiceImpl implements DocumentService {

    /**
     * Sole data access; every read and write in the class goes through this mapper.
     */
    private final DocumentMapper documentMapper;

    /**
     * The name check runs before the entity is built, so a conflicting name throws before anything
     * is inserted; createDate is always the server's current time rather than a value from the
     * request.
     */
    @Override
    @Transactional
    public DocumentVO createDocument(DocumentCreateRequest request) {
        // 检查同一目录下是否存在同名文档
        checkDuplicateName(request.getParentId(), request.getName(), null);

        Document entity = Document.builder()
                .name(request.getName())
                .type(request.getType())
                .suffix(request.getSuffix())
                .size(request.getSize())
                .parentId(request.getParentId())
                .ownId(request.getOwnId())
                .createDate(LocalDateTime.now())
                .fileId(request.getFileId())
                .fileKey(request.getFileKey())
                .build();

        // toVO reads the same entity after the insert, so the returned view carries whatever id
        // the mapper writes back onto it.
        documentMapper.insert(entity);
        return toVO(entity);
    }

    @Override
    public DocumentVO getDocument(Long id) {
        Document entity = documentMapper.selectById(id);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "文档不存在: " + id);
        }
        return toVO(entity);
    }

    /**
     * Only non-null request fields are applied, and a blank name or suffix is ignored, so a null
     * parentId keeps the current parent. This method can therefore never put a document back at
     * top level, which moveDocument can do. All checks run before any field is changed.
     */
    @Override
    @Transactional
    public DocumentVO updateDocument(Long id, DocumentUpdateRequest request) {
        Document entity = documentMapper.selectById(id);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "文档不存在: " + id);
        }

        // 目标父目录ID：优先使用请求中的parentId，否则使用原父目录
        Long targetParentId = request.getParentId() != null ? request.getParentId() : entity.getParentId();
        // Target name and parent are the values the row will hold after the update, so the
        // duplicate check tests the final position rather than the old one.
        String targetName = StringUtils.isNotBlank(request.getName()) ? request.getName() : entity.getName();

        // 与移动相同：不能挂到自身或其子目录下
        if (id.equals(request.getParentId()) || request.getParentId() != null && isDescendant(id, request.getParentId())) {
            // Raised when the requested parent is the document itself or any document below it,
            // since either would put a loop into the parent chain that the recursive delete and
            // tree walks follow.
            throw new BizException(ErrorCode.PARAM_ERROR, "不能将文档移动到自身或其子目录下");
        }

        // 如果名称或父目录变化，检查是否有同名冲突
        if (!targetName.equals(entity.getName()) || !Objects.equals(targetParentId, entity.getParentId())) {
            // Skipped when neither name nor parent changes; excluding the own id keeps the
            // document from matching itself. Example: renaming doc 5 from a to b under parent 2
            // counts rows named b under 2 other than id 5.
            checkDuplicateName(targetParentId, targetName, id);
        }

        // 更新字段
        if (StringUtils.isNotBlank(request.getName())) {
            entity.setName(request.getName());
        }
        if (request.getType() != null) {
            entity.setType(request.getType());
        }
        if (StringUtils.isNotBlank(request.getSuffix())) {
            entity.setSuffix(request.getSuffix());
        }
        if (request.getSize() != null) {
            entity.setSize(request.getSize());
        }
        if (request.getParentId() != null) {
            entity.setParentId(request.getParentId());
        }
        if (request.getFileId() != null) {
            entity.setFileId(request.getFileId());
        }
        if (request.getFileKey() != null) {
            entity.setFileKey(request.getFileKey());
        }

        // The returned view is built from the same in-memory entity, not from a fresh read.
        documentMapper.updateById(entity);
        return toVO(entity);
    }

    /**
     * The existence check makes an unknown id fail with PARAM_ERROR instead of silently deleting
     * nothing; the whole subtree is then removed inside this one transaction, so an unchecked
     * exception part way rolls back the earlier deletes.
     */
    @Override
    @Transactional
    public void deleteDocument(Long id) {
        Document entity = documentMapper.selectById(id);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "文档不存在: " + id);
        }

        // 递归删除子文档
        deleteDocumentRecursive(id);
    }

    /**
     * 递归删除文档及其子文档
     */
    private void deleteDocumentRecursive(Long id) {
        // 查询子文档
        LambdaQueryWrapper<Document> childWrapper = new LambdaQueryWrapper<>();
        childWrapper.eq(Document::getParentId, id);
        // One select per node, and one delete per node below, so a subtree of n documents costs n
        // queries and n deletes.
        List<Document> children = documentMapper.selectList(childWrapper);

        // 递归删除子文档
        for (Document child : children) {
            // Depth-first: children are deleted before their parent. Example: deleting 1 with
            // child 2 and grandchild 3 deletes 3, then 2, then 1.
            deleteDocumentRecursive(child.getId());
        }

        // 删除当前文档
        documentMapper.deleteById(id);
    }

    /**
     * Each condition is added only when its flag is true, so null or blank filters are skipped;
     * name uses a like match, the rest exact matches. A null parentId here means no parent filter,
     * unlike listDocumentsByParentId, where null selects top-level rows.
     */
    @Override
    public PageResult<DocumentVO> queryDocuments(DocumentQueryRequest request) {
        LambdaQueryWrapper<Document> wrapper = new LambdaQueryWrapper<>();

        // 按条件过滤（名称模糊查询），按创建时间倒序
        wrapper.like(StringUtils.isNotBlank(request.getName()), Document::getName, request.getName())
                .eq(request.getType() != null, Document::getType, request.getType())
                .eq(StringUtils.isNotBlank(request.getSuffix()), Document::getSuffix, request.getSuffix())
                .eq(request.getParentId() != null, Document::getParentId, request.getParentId())
                .eq(request.getOwnId() != null, Document::getOwnId, request.getOwnId())
                .orderByDesc(Document::getCreateDate);

        // 分页
        Page<Document> page = new Page<>(request.getPage(), request.getPageSize());
        Page<Document> result = documentMapper.selectPage(page, wrapper);

        // 转换VO
        List<DocumentVO> voList = result.getRecords().stream()
                .map(this::toVO)
                .collect(Collectors.toList());

        // Page number and size are taken from the page the mapper returns and narrowed from long
        // to int for PageResult.
        return PageResult.of(result.getTotal(), (int) result.getCurrent(), (int) result.getSize(), voList);
    }

    @Override
    public List<DocumentVO> listDocumentsByParentId(Long parentId) {
        LambdaQueryWrapper<Document> wrapper = new LambdaQueryWrapper<>();
        // SQL equality never matches NULL, so top-level documents need an explicit IS NULL
        // condition rather than eq with null.
        if (parentId != null) {
            wrapper.eq(Document::getParentId, parentId);
        } else {
            wrapper.isNull(Document::getParentId);
        }
        wrapper.orderByDesc(Document::getCreateDate);

        List<Document> documents = documentMapper.selectList(wrapper);
        return documents.stream()
                .map(this::toVO)
                .collect(Collectors.toList());
    }

    /**
     * Changes only the parent link, and a null target moves the document to top level. The self
     * and descendant checks run before the name check, which excludes the document's own id so it
     * is not counted as its own duplicate.
     */
    @Override
    @Transactional
    public DocumentVO moveDocument(Long id, Long targetParentId) {
        Document entity = documentMapper.selectById(id);
        if (entity == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "文档不存在: " + id);
        }

        // 不能移动到自身
        if (id.equals(targetParentId)) {
            throw new BizException(ErrorCode.PARAM_ERROR, "不能将文档移动到自身");
        }

        // 不能移动到自身的子目录下
        if (targetParentId != null && isDescendant(id, targetParentId)) {
            throw new BizException(ErrorCode.PARAM_ERROR, "不能将文档移动到其子目录下");
        }

        // 检查目标目录下是否存在同名文档
        checkDuplicateName(targetParentId, entity.getName(), id);

        // 执行移动
        entity.setParentId(targetParentId);
        documentMapper.updateById(entity);

        return toVO(entity);
    }

    /**
     * 检查目标目录是否是源目录的后代目录（递归检查）
     *
     * @param ancestorId   可能的父级目录ID
     * @param descendantId 可能的子级目录ID
     * @return 如果ancestorId是descendantId的祖先目录，返回true
     */
    private boolean isDescendant(Long ancestorId, Long descendantId) {
        // Walks up from descendantId one parent at a time, one select per step, until it meets
        // ancestorId, a row with no parent, or an id with no row. Example: with 1 ← 2 ← 3,
        // isDescendant(1, 3) reads 3 (parent 2) and then 2 (parent 1) and returns true;
        // isDescendant(3, 1) reads 1, finds a null parent and returns false.
        Document doc = documentMapper.selectById(descendantId);
        // An id with no row counts as not a descendant.
        if (doc == null) {
            return false;
        }
        
        // 如果当前文档的父目录就是ancestorId，则descendantId是ancestorId的后代
        if (ancestorId.equals(doc.getParentId())) {
            return true;
        }
        
        // 如果当前文档的父目录为空，说明已到根目录，不再继续向上查找
        if (doc.getParentId() == null) {
            return false;
        }
        
        // 递归向上检查：检查当前文档的父目录是否是ancestorId的后代
        return isDescendant(ancestorId, doc.getParentId());
    }

    /**
     * A null ownId loads every document, otherwise only that owner's. The tree starts from rows
     * with a null parent, so a filtered document appears only if its whole chain up to a top-level
     * row is in the same list.
     */
    @Override
    public List<DocumentTreeVO> getDirectoryTree(Long ownId) {
        // 查询所有文档（可按所有人过滤）
        LambdaQueryWrapper<Document> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(ownId != null, Document::getOwnId, ownId)
                .orderByDesc(Document::getCreateDate);

        List<Document> allDocuments = documentMapper.selectList(wrapper);


        return buildTree(allDocuments, null);
    }

    /**
     * Loads every document regardless of owner and builds the tree in memory.
     */
    @Override
    public List<DocumentTreeVO> getDirectoryTreeByRoot(Long rootId) {
        // 查询所有文档（不按所有人过滤）
        LambdaQueryWrapper<Document> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(Document::getCreateDate);

        List<Document> allDocuments = documentMapper.selectList(wrapper);

        // 如果指定了根目录ID，验证根目录是否存在
        if (rootId != null) {
            // The root is checked with its own select so an unknown rootId fails rather than
            // giving an empty list; buildTree(allDocuments, rootId) returns the root's children,
            // not a node for the root itself.
            Document root = documentMapper.selectById(rootId);
            if (root == null) {
                throw new BizException(ErrorCode.PARAM_ERROR, "根目录不存在: " + rootId);
            }
            // 以指定目录为根构建树
            return buildTree(allDocuments, rootId);
        }

        // 如果没有指定根目录，从顶级目录开始构建树
        return buildTree(allDocuments, null);
    }

    /**
     * 递归构建目录树
     *
     * @param allDocuments 所有文档列表
     * @param parentId     父目录ID
     * @return 当前父目录下的文档树节点列表
     */
    private List<DocumentTreeVO> buildTree(List<Document> allDocuments, Long parentId) {
        // Each call filters the whole list for one parent, so the cost grows with documents times
        // directories. Only type 0 rows are expanded. Example: top-level directory 1 holding file
        // 2 and directory 3, which holds file 4, gives node 1 with children 2 (empty list) and 3
        // (child 4).
        return allDocuments.stream()
                .filter(doc -> {
                    if (parentId == null) {
                        // Handled on its own because calling equals on a null parentId would
                        // throw.
                        return doc.getParentId() == null;
                    }
                    return parentId.equals(doc.getParentId());
                })
                .map(doc -> {
                    DocumentTreeVO node = DocumentTreeVO.builder()
                            .id(doc.getId())
                            .name(doc.getName())
                            .type(doc.getType())
                            .suffix(doc.getSuffix())
                            .size(doc.getSize())
                            .parentId(doc.getParentId())
                            .ownId(doc.getOwnId())
                            .createDate(doc.getCreateDate())
                            .fileId(doc.getFileId())
                            .fileKey(doc.getFileKey())
                            .build();

                    // 如果是目录（type=0），递归查询子文档
                    if (doc.getType() != null && doc.getType() == 0) {
                        // Recursion depth equals directory depth and relies on parent links having
                        // no loop, which update and move guard with isDescendant.
                        List<DocumentTreeVO> children = buildTree(allDocuments, doc.getId());
                        node.setChildren(children);
                    } else {
                        // 文件类型，children为空列表
                        node.setChildren(Collections.emptyList());
                    }

                    return node;
                })
                .collect(Collectors.toList());
    }

    /**
     * 检查同一目录下是否存在同名文档
     *
     * @param parentId   父目录ID
     * @param name       文档名称
     * @param excludeId  排除的文档ID（用于更新场景）
     */
    private void checkDuplicateName(Long parentId, String name, Long excludeId) {
        // Counts rows with the same name under the same parent, using IS NULL for top level, and
        // leaves out excludeId, the document being updated or moved. Any count above zero throws.
        LambdaQueryWrapper<Document> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Document::getName, name);

        if (parentId != null) {
            wrapper.eq(Document::getParentId, parentId);
        } else {
            wrapper.isNull(Document::getParentId);
        }

        if (excludeId != null) {
            wrapper.ne(Document::getId, excludeId);
        }

        Long count = documentMapper.selectCount(wrapper);
        if (count > 0) {
            throw new BizException(ErrorCode.PARAM_ERROR, "同一目录下已存在同名文档: " + name);
        }
    }

    /**
     * 转换为VO
     *
     * @param entity 实体对象
     * @return VO对象
     */
    private DocumentVO toVO(Document entity) {
        // Field-by-field copy; a new column on Document must be added here and in buildTree's node
        // builder to reach results.
        return DocumentVO.builder()
                .id(entity.getId())
                .name(entity.getName())
                .type(entity.getType())
                .suffix(entity.getSuffix())
                .size(entity.getSize())
                .parentId(entity.getParentId())
                .ownId(entity.getOwnId())
                .createDate(entity.getCreateDate())
                .fileId(entity.getFileId())
                .fileKey(entity.getFileKey())
                .build();
    }
}
