-- Seed rows, applied at every start: each row is inserted only when its code is absent.

INSERT INTO ability_category (category_code, category_name, category_desc, sort_order, status)
SELECT v.code, v.name, v.descr, v.sort_order, 'ENABLED' FROM (
    SELECT 'CONVERT' code, '格式转换' name, 'Office/PDF/OFD/HTML/图片之间的格式转换' descr, 1 sort_order
    UNION ALL SELECT 'WATERMARK', '水印', 'OFD/PDF 文本与图片水印', 2
    UNION ALL SELECT 'PAGE', '页面编辑', 'OFD 页面插入、删除、交换、旋转', 3
    UNION ALL SELECT 'SECURITY', '安全', '加密、解密与印章处理', 4
    UNION ALL SELECT 'PROCESS', '文件处理', '附件、扩展数据、目录、元数据与压缩', 5
    UNION ALL SELECT 'INFO', '文档信息', '文件信息、页数、元数据、签名与印章查询校验', 6
    UNION ALL SELECT 'ADVANCED', '高级功能', '脱敏、文字识别、模板套打、打包与封装', 7
    UNION ALL SELECT 'MERGE', '文档合并', '多文件合并', 8
) v
WHERE NOT EXISTS (SELECT 1 FROM ability_category c WHERE c.category_code = v.code);

-- One ENABLED ability per registered handler code (handler/**, getAbilityCode()).
INSERT INTO service_ability (ability_code, ability_name, ability_category, status, version, api_path, api_method,
                             third_party_enabled, sort_order, create_time, update_time)
SELECT v.code, v.name, v.category, 'ENABLED', '1.0.0', '/api/process/external/execute', 'POST',
       FALSE, v.sort_order, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP FROM (
    SELECT 'OFFICE_TO_OFD' code, 'Office转OFD' name, 'CONVERT' category, 101 sort_order
    UNION ALL SELECT 'OFFICE_TO_PDF', 'Office转PDF', 'CONVERT', 102
    UNION ALL SELECT 'OFD_TO_PDF', 'OFD转PDF', 'CONVERT', 103
    UNION ALL SELECT 'PDF_TO_OFD', 'PDF转OFD', 'CONVERT', 104
    UNION ALL SELECT 'IMAGES_TO_OFD', '图片转OFD', 'CONVERT', 105
    UNION ALL SELECT 'HTML_TO_OFD', 'HTML转OFD', 'CONVERT', 106
    UNION ALL SELECT 'HTML_TO_PDF', 'HTML转PDF', 'CONVERT', 107
    UNION ALL SELECT 'OFFICE_TO_IMAGE', 'Office转图片', 'CONVERT', 108
    UNION ALL SELECT 'ADD_TEXT_MARK', 'OFD文本水印', 'WATERMARK', 201
    UNION ALL SELECT 'ADD_TEXT_MARK_MULTI_LINE', 'OFD多行文本水印', 'WATERMARK', 202
    UNION ALL SELECT 'ADD_IMAGE_MARK', 'OFD图片水印', 'WATERMARK', 203
    UNION ALL SELECT 'ADD_TEXT_MARK_TO_PDF', 'PDF文本水印', 'WATERMARK', 204
    UNION ALL SELECT 'ADD_IMAGE_MARK_TO_PDF', 'PDF图片水印', 'WATERMARK', 205
    UNION ALL SELECT 'INSERT_PAGE', '插入页面', 'PAGE', 301
    UNION ALL SELECT 'DELETE_PAGE', '删除页面', 'PAGE', 302
    UNION ALL SELECT 'SWAP_PAGE', '交换页面', 'PAGE', 303
    UNION ALL SELECT 'ROTATE_PAGE', '页面旋转', 'PAGE', 304
    UNION ALL SELECT 'ENCRYPT', 'OFD文件加密', 'SECURITY', 401
    UNION ALL SELECT 'DECRYPT', 'OFD文件解密', 'SECURITY', 402
    UNION ALL SELECT 'REMOVE_SEAL', '删除电子印章', 'SECURITY', 403
    UNION ALL SELECT 'ADD_ATTACHMENT', '添加附件', 'PROCESS', 501
    UNION ALL SELECT 'GET_ATTACHMENT', '获取附件', 'PROCESS', 502
    UNION ALL SELECT 'ADD_EXPAND', '添加扩展数据', 'PROCESS', 503
    UNION ALL SELECT 'GET_EXPAND', '获取扩展数据', 'PROCESS', 504
    UNION ALL SELECT 'ADD_OUTLINES', '添加目录', 'PROCESS', 505
    UNION ALL SELECT 'SET_METADATA', '设置元数据', 'PROCESS', 506
    UNION ALL SELECT 'COMPRESSION', 'OFD压缩', 'PROCESS', 507
    UNION ALL SELECT 'COMPRESSION_PDF', 'PDF压缩', 'PROCESS', 508
    UNION ALL SELECT 'nothing', '无加工（返回源文件）', 'PROCESS', 509
    UNION ALL SELECT 'GET_FILE_INFO', '获取文件信息', 'INFO', 601
    UNION ALL SELECT 'GET_PAGE_COUNT', '获取页数', 'INFO', 602
    UNION ALL SELECT 'GET_METADATA', '获取元数据', 'INFO', 603
    UNION ALL SELECT 'GET_CUSTOM_TAGS', '获取自定义标引', 'INFO', 604
    UNION ALL SELECT 'CHECK_FILE', '文档校验', 'INFO', 605
    UNION ALL SELECT 'CHECK_SIGNATURE', '签名校验', 'INFO', 606
    UNION ALL SELECT 'CHECK_SEAL', '印章校验', 'INFO', 607
    UNION ALL SELECT 'CHECK_SEAL_OES', '印章检测（OES）', 'INFO', 608
    UNION ALL SELECT 'GET_SIGNATURE', '获取所有签名', 'INFO', 609
    UNION ALL SELECT 'GET_SEAL', '获取所有印章', 'INFO', 610
    UNION ALL SELECT 'ADD_MASK', 'OFD马赛克', 'ADVANCED', 701
    UNION ALL SELECT 'FILE_TEXT_DESENSITIZER', '文件文本脱敏', 'ADVANCED', 702
    UNION ALL SELECT 'DOCUMENT_COMPOSITE_DESENSITIZE', '文档复合脱敏', 'ADVANCED', 703
    UNION ALL SELECT 'IMAGES_TO_DOUBLE_LAYER_OFD', '图片转双层OFD', 'ADVANCED', 704
    UNION ALL SELECT 'GET_FILE_TEXT', '获取文档文字', 'ADVANCED', 705
    UNION ALL SELECT 'GET_OCR_TEXT', 'OCR获取文字', 'ADVANCED', 706
    UNION ALL SELECT 'TEMPLATE_TO_OFD', '模板生成OFD', 'ADVANCED', 707
    UNION ALL SELECT 'FAST_TEMPLATE_TO_OFD', '快速模板生成OFD', 'ADVANCED', 708
    UNION ALL SELECT 'FLOW_TEMPLATE_TO_OFD', '流式模板生成OFD', 'ADVANCED', 709
    UNION ALL SELECT 'TEMPLATE_TO_OFD_AND_PDF', '模板生成OFD和PDF', 'ADVANCED', 710
    UNION ALL SELECT 'FILE_PACKAGE', '文件打包', 'ADVANCED', 711
    UNION ALL SELECT 'FILE_ARCHIVE', '文件封装', 'ADVANCED', 712
    UNION ALL SELECT 'MERGE_FILES_WITH_CATALOG', '文件合并生成带目录OFD', 'MERGE', 801
    UNION ALL SELECT 'OFD_MERGE', 'OFD文件合并', 'MERGE', 802
) v
WHERE NOT EXISTS (SELECT 1 FROM service_ability a WHERE a.ability_code = v.code);
