package com.yh.scofd.agent.extend;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件数据源封装类
 * <p>
 * 设计目标：
 * 1. 支持多种类型的文件输入源（File、byte[]、InputStream）
 * 2. 统一的API接口= getFile()、getBytes()、getInputStream()
 * 3. 简洁的文件名和后缀名管理
 * <p>
 * 使用场景：
 * 1. 需要传递文件到需要多种输入格式的方法
 * 2. 需要统一不同来源的文件处理流程
 * 3. 需要获取文件的基本信息（名称、后缀）
 */
public class FileDataSource {

    private static final Logger log = LoggerFactory.getLogger(FileDataSource.class);

    /**
     * 文件数据（根据类型不同，存储不同的对象）
     * - FILE类型：存储File对象
     * - BYTE_ARRAY类型：存储byte[]字节数组
     * - INPUT_STREAM类型：存储InputStream对象
     */
    private final Object data;

    /**
     * 文件类型标记，标识data字段中存储的对象类型
     * 用于在获取文件时进行类型检查和路由处理
     */
    private final FileType fileType;

    /**
     * 文件后缀名（例如：pdf、docx、jpg）
     */
    private final String fileSuffix;

    /**
     * 文件原始名称（含扩展名，例如：document.pdf、image.jpg）
     */
    private final String fileName;

    /**
     * 私有构造函数
     *
     * @param data      文件数据对象（File、byte[]或InputStream）
     * @param fileType  文件类型（FILE/BYTE_ARRAY/INPUT_STREAM）
     * @param fileSuffix 文件后缀名
     * @param fileName  文件名称（含扩展名）
     */
    private FileDataSource(Object data, @NonNull FileType fileType, String fileSuffix, String fileName) {
        this.data = data;
        this.fileType = fileType;
        this.fileSuffix = fileSuffix;
        this.fileName = fileName;
    }

    /**
     * 创建FILE类型的文件数据源
     * <p>
     * 此方法接收一个File对象作为文件输入
     * 自动从文件名中提取后缀名
     *
     * @param file 文件对象
     * @return FileDataSource实例，file非空时才能创建
     * @throws NullPointerException 当file为null时抛出
     */
    public static FileDataSource fromFile(@NonNull File file) {
        String fileName = file.getName();
        String suffix = getSuffixFromFileName(fileName);
        return new FileDataSource(file, FileType.FILE, suffix, fileName);
    }

    /**
     * 创建BYTE_ARRAY类型的文件数据源
     * <p>
     * 此方法接收字节数组作为文件输入
     * 文件名为可选参数
     *
     * @param bytes     文件的字节数据
     * @param fileSuffix 文件后缀名（小写，不含点，例如：pdf、docx）
     * @param fileName  文件名称（可选，例如：document.pdf）
     * @return FileDataSource实例
     * @throws NullPointerException 当bytes或fileSuffix为null时抛出
     */
    public static FileDataSource fromBytes(@NonNull byte[] bytes, @NonNull String fileSuffix, String fileName) {
        return new FileDataSource(bytes, FileType.BYTE_ARRAY, fileSuffix, fileName);
    }

    /**
     * 创建INPUT_STREAM类型的文件数据源
     * <p>
     * 此方法接收InputStream作为文件输入
     * 文件名为可选参数
     * 注意：使用完毕后应该关闭此InputStream
     *
     * @param inputStream 文件的输入流
     * @param fileSuffix  文件后缀名（小写，不含点，例如：pdf、docx）
     * @param fileName    文件名称（可选，例如：document.pdf）
     * @return FileDataSource实例
     * @throws NullPointerException 当inputStream或fileSuffix为null时抛出
     */
    public static FileDataSource fromInputStream(@NonNull InputStream inputStream, @NonNull String fileSuffix, String fileName) {
        return new FileDataSource(inputStream, FileType.INPUT_STREAM, fileSuffix, fileName);
    }

    /**
     * 获取File对象
     * <p>
     * 仅当fileType为FILE时有效
     *
     * @return File对象
     * @throws IllegalArgumentException 当fileType不是FILE类型时抛出
     */
    public File getFile() {
        if (fileType != FileType.FILE) {
            throw new IllegalArgumentException("当前数据源类型不是FILE，无法获取File对象");
        }
        return (File) data;
    }

    /**
     * 获取字节数组
     * <p>
     * 仅当fileType为BYTE_ARRAY时有效
     *
     * @return 字节数组
     * @throws IllegalArgumentException 当fileType不是BYTE_ARRAY类型时抛出
     */
    public byte[] getBytes() {
        if (fileType != FileType.BYTE_ARRAY) {
            throw new IllegalArgumentException("当前数据源类型不是BYTE_ARRAY，无法获取字节数组");
        }
        return (byte[]) data;
    }

    /**
     * 获取输入流
     * <p>
     * 根据fileType的不同，进行不同的处理：
     * - FILE类型：将File转换为InputStream
     * - BYTE_ARRAY类型：包装为ByteArrayInputStream
     * - INPUT_STREAM类型：直接返回存储的InputStream
     *
     * @return 输入流对象
     * @throws RuntimeException 当文件操作失败时抛出
     * @note 调用此方法后应该在使用完毕后关闭返回的InputStream
     */
    public InputStream getInputStream() {
        try {
            if (FileType.BYTE_ARRAY.equals(fileType)) {
                // 字节数组类型：直接包装为ByteArrayInputStream
                return new ByteArrayInputStream(getBytes());
            } else if (FileType.INPUT_STREAM.equals(fileType)) {
                // 输入流类型：直接返回
                return (InputStream) data;
            } else if (FileType.FILE.equals(fileType)) {
                // 文件类型：使用Apache Commons IO的FileUtils打开输入流
                return FileUtils.openInputStream(getFile());
            }
        } catch (IOException ex) {
            throw new RuntimeException("打开源文件输入流异常！", ex);
        }
        throw new RuntimeException("获取源文件输入流失败！");
    }

    /**
     * 获取文件名称
     * <p>
     * 优先返回用户提供的原始文件名（包括扩展名）
     * 如果未提供，返回 "Unknown File Name"
     *
     * @return 文件名称字符串
     */
    public String getFileName() {
        return StringUtils.isNotBlank(fileName) ? fileName : "Unknown File Name";
    }

    /**
     * 从文件名中提取扩展名
     * <p>
     * 提取规则：
     * - 查找文件名中最后一个点号
     * - 返回点号之后的所有字符
     * - 结果转为小写
     * <p>
     * 例如：
     * - "document.pdf" → "pdf"
     * - "image.JPG" → "jpg"
     * - "file" → ""（无扩展名）
     *
     * @param fileName 完整的文件名（含扩展名）
     * @return 提取的扩展名（小写，不含点），如果无法提取则返回空字符串
     */
    private static String getSuffixFromFileName(String fileName) {
        // 检查文件名有效性
        if (fileName != null && fileName.contains(".")) {
            // 从最后一个点号后取内容，转为小写
            return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        }
        // 无效文件名或无扩展名，返回空字符串
        return "";
    }

    /**
     * 获取内部存储的数据对象
     * <p>
     * 返回值根据fileType类型的不同而不同：
     * - FILE类型：返回File对象
     * - BYTE_ARRAY类型：返回byte[]字节数组
     * - INPUT_STREAM类型：返回InputStream对象
     *
     * @return 数据对象
     */
    public Object getData() {
        return data;
    }

    /**
     * 获取文件类型
     *
     * @return FileType枚举值（FILE/BYTE_ARRAY/INPUT_STREAM）
     */
    public FileType getFileType() {
        return fileType;
    }

    /**
     * 获取文件后缀名
     *
     * @return 文件后缀名（例如：pdf、docx、jpg）
     */
    public String getFileSuffix() {
        return fileSuffix;
    }

}
