/*
 * Exposes the remote conversion service through ConversionServiceClient, sending each operation to
 * a new HTTPAgent that targets the base URL from ConversionServiceProperties. Each operation that
 * talks to the service follows one path. createAgent builds the agent and applies the current
 * multiple flag. The arguments are handed to an agent method, and the result is either written to
 * the caller's OutputStream or returned. Try-with-resources then closes the agent. Failures reach
 * callers as BizException with DOC_CONVERT_FAILED and a message naming the operation. The only
 * mutable state is the multiple flag, which setMultiple changes for later calls.
 */
package com.weldanex.process.client;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.yh.scofd.agent.HTTPAgent;
import com.yh.scofd.agent.extend.FileDataSource;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.model.ArchiveInfo;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.Group;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TempInfo;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.TextWaterMarkInfo;
import com.yh.scofd.agent.wrapper.model.catelog.Catalog;
import com.yh.scofd.agent.wrapper.model.catelog.CatalogStyle;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a component with the default singleton scope, so one instance and one
 * multiple flag are shared by all callers. Lombok generates a constructor for the final properties
 * field, and Spring injects through it.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AgentConversionServiceClient implements ConversionServiceClient {

    /**
     * Read again in each createAgent call; the base URL is never cached here.
     */
    private final ConversionServiceProperties properties;

    /** 多文档模式，作用于之后创建的每个 agent */
    private volatile boolean multiple;

    /**
     * Builds a new agent for each operation rather than sharing one, so calls on different threads
     * never share an agent. The caller owns the returned agent and must close it; each operation
     * method does this through try-with-resources. Because multiple is volatile, the next agent
     * built sees a value written by setMultiple on another thread.
     */
    private HTTPAgent createAgent() {
        HTTPAgent agent = new HTTPAgent(properties.getBaseUrl());
        // The flag is set before the agent is handed back, so it is in place before any request
        // the caller makes through it.
        agent.setMultiple(multiple);
        return agent;
    }

    /**
     * Shows the pattern the other operations repeat. The agent is declared in the try header, so
     * it is closed whether the call ends normally or throws. An exception from close itself
     * reaches the same catch clauses. If both the call and close throw, the call's exception wins
     * and the close exception is attached as suppressed. Nothing here closes out; the caller keeps
     * ownership of it.
     */
    @Override
    public void officeToOFD(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToOFD(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            // Any other exception, checked or unchecked, becomes a BizException, and the original
            // is kept as its cause. getMessage may return null; concatenation then produces text
            // such as "Office转OFD失败: null".
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same as the two-argument form, but metas is forwarded as given. Unlike fileArchive, null or
     * empty metas are not replaced here.
     */
    @Override
    public void officeToOFD(File srcFile, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToOFD(srcFile, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转OFD(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The whole list goes through one agent in one call and produces a single output on out. A
     * failure comes back as one BizException for the batch, with no per-file result.
     */
    @Override
    public void officesToOFD(List<File> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.officesToOFD(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * The metas map is forwarded unchanged alongside the list, for the batch as a whole rather
     * than per file.
     */
    @Override
    public void officesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.officesToOFD(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转OFD(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same flow as officeToOFD, but the target is PDF; the message text differs so logs show which
     * conversion failed.
     */
    @Override
    public void officeToPDF(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToPDF(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Adds metas to the PDF conversion and forwards it unchanged, including a null map.
     */
    @Override
    public void officeToPDF(File srcFile, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToPDF(srcFile, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转PDF(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The list variant of the PDF conversion: one agent, one call, one output stream for all
     * files.
     */
    @Override
    public void officesToPDF(List<File> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.officesToPDF(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Combines the list and metas forms; a failure for the batch carries a message marked as the
     * metadata variant.
     */
    @Override
    public void officesToPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.officesToPDF(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转PDF(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * Overloaded on File and List<File> under one name, unlike the Office methods, which use
     * officesTo names for lists. The compiler picks the overload from the static type of the first
     * argument.
     */
    @Override
    public void OFDToPDF(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDToPDF(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * File plus metas; forwarded as given.
     */
    @Override
    public void OFDToPDF(File srcFile, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDToPDF(srcFile, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD转PDF(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The List<File> overload; the message says several OFD files failed, which tells it apart
     * from the single-file overload in logs.
     */
    @Override
    public void OFDToPDF(List<File> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDToPDF(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多OFD转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * List plus metas; this is the only OFDToPDF overload that takes four arguments.
     */
    @Override
    public void OFDToPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDToPDF(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多OFD转PDF(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The source is a byte array rather than a File, so the caller holds the whole PDF in memory;
     * this method passes the array reference on without copying it.
     */
    @Override
    public void pdfToOFD(byte[] srcFile, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.pdfToOFD(srcFile, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "PDF转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each list element is one PDF held in memory, and all of them are sent in one call, so memory
     * use grows with the total size of the list.
     */
    @Override
    public void pdfsToOFD(List<byte[]> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.pdfsToOFD(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多PDF转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Chosen when the third argument is a float, such as 595f; it forwards pgWidth as given.
     */
    @Override
    public void imagesToOFD(List<File> srcFiles, OutputStream out, float pgWidth) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, pgWidth);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * An int argument such as 300 binds here rather than to the float overload, because Java
     * prefers an exact int match over widening to float. 300f is needed to reach the pgWidth form.
     */
    @Override
    public void imagesToOFD(List<File> srcFiles, OutputStream out, int dpi) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, dpi);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(DPI)失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same float-versus-int overload rule as the three-argument forms, with metas placed before
     * the number.
     */
    @Override
    public void imagesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas, float pgWidth) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, metas, pgWidth);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(含元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The int dpi counterpart of the metas form; an int literal in the last position selects this
     * one.
     */
    @Override
    public void imagesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas, int dpi) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, metas, dpi);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(DPI+元数据)失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes TempInfo entries rather than File objects. The two list types cannot share an
     * otherwise identical signature because of generic erasure, so the overloads differ in their
     * later parameters.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片(TempInfo)转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * TempInfo list plus metas; passing a Map as the third argument picks this over the watermark
     * overloads.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片(TempInfo+元数据)转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an expands map after metas, forwarded unchanged.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas, Map<String, String> expands) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, metas, expands);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(元数据+扩展)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The widest TempInfo form: metas, expands and outlines are all forwarded as given, and any of
     * them may be null as far as this method is concerned.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, Map<String, String> metas,
                            Map<String, String> expands, Map<String, String> outlines) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, metas, expands, outlines);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(完整)失败: " + e.getMessage(), e);
        }
    }

    /**
     * Shares its shape with the ImageInfo overload and the two-Map overload. A call passing a bare
     * null as the third argument is ambiguous among them and will not compile without a cast.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, TextInfo textInfo, MarkPosition mk) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, textInfo, mk);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(文字水印)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The ImageInfo counterpart of the TextInfo overload; the static type of the third argument
     * decides which one runs.
     */
    @Override
    public void imagesToOFD(List<TempInfo> srcFiles, OutputStream out, ImageInfo imageInfo, MarkPosition mk) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToOFD(srcFiles, out, imageInfo, mk);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "图片转OFD(图片水印)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The String goes to the agent's uri parameter. htmlStrToOFD also takes a single String, so
     * only the method name separates the two meanings; the compiler cannot catch a mix-up.
     */
    @Override
    public void htmlToOFD(String uri, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlToOFD(uri, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Sends the list of uri strings in one call and writes one result to out.
     */
    @Override
    public void htmlsToOFD(List<String> uris, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlsToOFD(uris, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多HTML转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF counterpart of htmlToOFD, with a message that names PDF.
     */
    @Override
    public void htmlToPDF(String uri, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlToPDF(uri, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates to the agent's htmlToPDF overload that accepts a list; the list argument type
     * selects it.
     */
    @Override
    public void htmlsToPDF(List<String> uris, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlToPDF(uris, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多HTML转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes a local File rather than a uri string.
     */
    @Override
    public void htmlFileToOFD(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlFileToOFD(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML文件转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * w and h are passed straight through as floats with no range checks here, so zero or negative
     * values reach the agent as given.
     */
    @Override
    public void htmlFileToOFD(File srcFile, OutputStream out, float w, float h) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlFileToOFD(srcFile, out, w, h);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML文件转OFD(指定宽高)失败: " + e.getMessage(), e);
        }
    }

    /**
     * All HTML files are sent in one agent call, producing one output.
     */
    @Override
    public void htmlFilesToOFD(List<File> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlFilesToOFD(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多HTML文件转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Single HTML file to PDF.
     */
    @Override
    public void htmlFileToPDF(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlFileToPDF(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML文件转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * List form of the HTML-file-to-PDF path.
     */
    @Override
    public void htmlFilesToPDF(List<File> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlFilesToPDF(srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多HTML文件转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * The markup text is sent as is; its size is bounded only by what the agent accepts.
     */
    @Override
    public void htmlStrToOFD(String htmlStr, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlStrToOFD(htmlStr, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML字符串转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF counterpart of htmlStrToOFD.
     */
    @Override
    public void htmlStrToPDF(String htmlStr, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.htmlStrToPDF(htmlStr, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "HTML字符串转PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * A float width selects this overload; roadConvert is forwarded with it.
     */
    @Override
    public void officeToImage(File srcFile, OutputStream out, float w, boolean roadConvert) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFile, out, w, roadConvert);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转图片失败: " + e.getMessage(), e);
        }
    }

    /**
     * An int dpi selects this overload over the float-width one, following the same overload rule
     * as imagesToOFD.
     */
    @Override
    public void officeToImage(File srcFile, OutputStream out, int dpi, boolean roadConvert) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFile, out, dpi, roadConvert);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转图片(DPI)失败: " + e.getMessage(), e);
        }
    }

    /**
     * List form with width; all files share one width value and one call.
     */
    @Override
    public void officeToImage(List<File> srcFiles, OutputStream out, float w, boolean roadConvert) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFiles, out, w, roadConvert);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转图片失败: " + e.getMessage(), e);
        }
    }

    /**
     * List form with dpi; one dpi value applies to the whole list.
     */
    @Override
    public void officeToImage(List<File> srcFiles, OutputStream out, int dpi, boolean roadConvert) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFiles, out, dpi, roadConvert);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件Office转图片(DPI)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The extra imageSuffix string is forwarded together with dpi; nothing here checks the suffix
     * text.
     */
    @Override
    public void officeToImage(File srcFile, OutputStream out, int dpi, boolean roadConvert, String imageSuffix) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFile, out, dpi, imageSuffix);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转图片(指定格式)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The width form with an explicit imageSuffix.
     */
    @Override
    public void officeToImage(File srcFile, OutputStream out, float w, boolean roadConvert, String imageSuffix) {
        try (HTTPAgent agent = createAgent()) {
            agent.officeToImage(srcFile, out, w, imageSuffix);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "Office转图片(宽度+格式)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The mark is described by ImageInfo and MarkPosition objects.
     */
    @Override
    public void addImageMark(File srcFile, OutputStream out, ImageInfo imageInfo, MarkPosition mk) {
        try (HTTPAgent agent = createAgent()) {
            agent.addImageMark(srcFile, out, imageInfo, mk);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加图片水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the image as a stream plus an imageType string. The image stream is not closed here,
     * so the caller must close it after this returns or throws.
     */
    @Override
    public void addImageMark(File srcFile, OutputStream out, InputStream image, String imageType,
                             MarkPosition mk, boolean printable, boolean visible) {
        try (HTTPAgent agent = createAgent()) {
            agent.addImageMark(srcFile, out, image, imageType, mk, printable, visible);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加图片水印(流)失败: " + e.getMessage(), e);
        }
    }

    /**
     * printable and visible are forwarded as separate flags, so all four combinations reach the
     * agent.
     */
    @Override
    public void addTextMark(File srcFile, OutputStream out, TextInfo text, MarkPosition mk,
                            boolean printable, boolean visible) {
        try (HTTPAgent agent = createAgent()) {
            agent.addTextMark(srcFile, out, text, mk, printable, visible);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加文字水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes the source as a byte array instead of a File; the other arguments match addTextMark.
     */
    @Override
    public void addTextMarkToOFD(byte[] srcFile, OutputStream out, TextInfo text, MarkPosition mk,
                                 boolean printable, boolean visible) {
        try (HTTPAgent agent = createAgent()) {
            agent.addTextMarkToOFD(srcFile, out, text, mk, printable, visible);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD添加文字水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each TextWaterMarkInfo in the list is sent in a single call, so one failure aborts the whole
     * set.
     */
    @Override
    public void addTextMarkMultiLine(File srcFile, OutputStream out, List<TextWaterMarkInfo> waterMarkInfos) {
        try (HTTPAgent agent = createAgent()) {
            agent.addTextMarkMultiLine(srcFile, out, waterMarkInfos);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加多行文字水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF-named form of addImageMark, with the same argument shape.
     */
    @Override
    public void addImageMarkToPDF(File srcFile, OutputStream out, ImageInfo imageInfo, MarkPosition mk) {
        try (HTTPAgent agent = createAgent()) {
            agent.addImageMarkToPDF(srcFile, out, imageInfo, mk);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "PDF添加图片水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF-named form of addTextMark.
     */
    @Override
    public void addTextMarkToPDF(File srcFile, OutputStream out, TextInfo text, MarkPosition mk,
                                 boolean printable, boolean visible) {
        try (HTTPAgent agent = createAgent()) {
            agent.addTextMarkToPDF(srcFile, out, text, mk, printable, visible);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "PDF添加文字水印失败: " + e.getMessage(), e);
        }
    }

    /**
     * Permission values are typed Object, so the compiler cannot check that each value suits its
     * Const.Perm key.
     */
    @Override
    public void addPermission(File srcFile, OutputStream out, Map<Const.Perm, Object> ps) {
        try (HTTPAgent agent = createAgent()) {
            agent.addPermission(srcFile, out, ps);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加权限失败: " + e.getMessage(), e);
        }
    }

    /**
     * One SealInfo per call; adding several seals takes several calls, each opening its own agent.
     */
    @Override
    public void addSeal(File srcFile, OutputStream out, SealInfo info) {
        try (HTTPAgent agent = createAgent()) {
            agent.addSeal(srcFile, out, info);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加签章失败: " + e.getMessage(), e);
        }
    }

    /**
     * A varargs of a generic type creates a generic array, which Java flags as possible heap
     * pollution; the annotation silences that warning. Calling with no pairs forwards an empty
     * array, not null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void removeSeal(File srcFile, OutputStream out, Pair<Const.SealMode, Boolean>... wipe) {
        try (HTTPAgent agent = createAgent()) {
            agent.removeSeal(srcFile, out, wipe);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "移除签章失败: " + e.getMessage(), e);
        }
    }

    /**
     * srcStart, srcEnd and index are passed unchecked, so their range and ordering are enforced
     * only on the agent side. The source stream stays open for the caller to close.
     */
    @Override
    public void insertPage(File srcFile, OutputStream out, InputStream source, int srcStart, int srcEnd, int index) {
        try (HTTPAgent agent = createAgent()) {
            agent.insertPage(srcFile, out, source, srcStart, srcEnd, index);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "插入页面失败: " + e.getMessage(), e);
        }
    }

    /**
     * The page numbers arrive as varargs; deletePage(file, out) with none sends an empty int
     * array.
     */
    @Override
    public void deletePage(File srcFile, OutputStream out, int... pages) {
        try (HTTPAgent agent = createAgent()) {
            agent.deletePage(srcFile, out, pages);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "删除页面失败: " + e.getMessage(), e);
        }
    }

    /**
     * The Integer pairs are boxed, so a pair holding null compiles and is forwarded as given.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void swapPage(File srcFile, OutputStream out, Pair<Integer, Integer>... swap) {
        try (HTTPAgent agent = createAgent()) {
            agent.swapPage(srcFile, out, swap);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "交换页面失败: " + e.getMessage(), e);
        }
    }

    /**
     * rotate comes before the varargs pages, so rotate(file, out, 90f) passes an empty pages
     * array.
     */
    @Override
    public void rotate(File srcFile, OutputStream out, float rotate, int... pages) {
        try (HTTPAgent agent = createAgent()) {
            agent.rotate(srcFile, out, rotate, pages);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "旋转页面失败: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the document with the expands map applied to out; getExpand reads such data back.
     */
    @Override
    public void addExpand(File srcFile, OutputStream out, Map<String, String> expands) {
        try (HTTPAgent agent = createAgent()) {
            agent.addExpand(srcFile, out, expands);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加扩展数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the agent's map. The value is computed before close runs, so if close throws, the
     * map is dropped and a BizException is raised instead.
     */
    @Override
    public Map<String, String> getExpand(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getExpand(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取扩展数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * The outlines map is forwarded unchanged to the agent.
     */
    @Override
    public void addOutlines(File srcFile, OutputStream out, Map<String, String> outlines) {
        try (HTTPAgent agent = createAgent()) {
            agent.addOutlines(srcFile, out, outlines);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加大纲失败: " + e.getMessage(), e);
        }
    }

    /**
     * Uses no ratio argument, leaving the choice to the agent's two-argument method.
     */
    @Override
    public void compression(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.compression(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * compressionRatio is passed unchecked; any float, including zero or negative values, reaches
     * the agent.
     */
    @Override
    public void compression(File srcFile, OutputStream out, float compressionRatio) {
        try (HTTPAgent agent = createAgent()) {
            agent.compression(srcFile, out, compressionRatio);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD压缩(指定比率)失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF variant takes a quality float rather than a ratio; the value is likewise unchecked.
     */
    @Override
    public void compressionPDF(File srcFile, OutputStream out, float compressQuality) {
        try (HTTPAgent agent = createAgent()) {
            agent.compressionPDF(srcFile, out, compressQuality);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "PDF压缩失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each Group carries two strings and an InputStream per attachment. The streams are left open
     * for the caller. The unchecked annotation covers the generic varargs array.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void addAttachment(File srcFile, OutputStream out, Group<String, String, InputStream>... attachs) {
        try (HTTPAgent agent = createAgent()) {
            agent.addAttachment(srcFile, out, attachs);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加附件失败: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the attachment output to out instead of returning it, so the caller supplies the
     * destination stream.
     */
    @Override
    public void getAttachment(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.getAttachment(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取附件失败: " + e.getMessage(), e);
        }
    }

    /**
     * The list holds strings identifying what to remove and is forwarded unchanged.
     */
    @Override
    public void removeAttachment(File srcFile, OutputStream out, List<String> list) {
        try (HTTPAgent agent = createAgent()) {
            agent.removeAttachment(srcFile, out, list);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "删除附件失败: " + e.getMessage(), e);
        }
    }

    /**
     * Needs no selector list; out receives the resulting document.
     */
    @Override
    public void removeAllAttachment(File srcFile, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.removeAllAttachment(srcFile, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "删除全部附件失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes one base File plus a list of streams; none of the streams are closed here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void OFDMerge(File srcFile, List<InputStream> srcFiles, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDMerge(srcFile, srcFiles, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD合并失败: " + e.getMessage(), e);
        }
    }

    /**
     * Each Catalog entry and the CatalogStyle are forwarded in a single call that writes one
     * merged output.
     */
    @Override
    public void mergeFilesGenerateOFDWithCatalog(List<Catalog> catalogs, OutputStream out,
                                                 CatalogStyle catalogStyle, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.mergeFilesGenerateOFDWithCatalog(catalogs, out, catalogStyle, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "合并文件生成带目录OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * splitPages are strings rather than ints, passed as varargs; with none, an empty array is
     * sent.
     */
    @Override
    public void OFDSplit(File srcFile, OutputStream out, String... splitPages) {
        try (HTTPAgent agent = createAgent()) {
            agent.OFDSplit(srcFile, out, splitPages);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OFD拆分失败: " + e.getMessage(), e);
        }
    }

    /**
     * Shares its failure message with the two-argument overload, so only the stack trace separates
     * them in logs.
     */
    @Override
    public Map<String, Integer> getOfdFileInfo(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getOfdFileInfo(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取文件信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * The FileInfoType argument is forwarded to select what the agent reports.
     */
    @Override
    public Map<String, Integer> getOfdFileInfo(File srcFile, Const.FileInfoType fileInfoType) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getOfdFileInfo(srcFile, fileInfoType);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取文件信息失败: " + e.getMessage(), e);
        }
    }

    /**
     * On failure this throws rather than returning a sentinel, so any int returned came from the
     * agent.
     */
    @Override
    public int getPageCount(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getPageCount(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取页数失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a list of maps as produced by the agent, with no conversion here.
     */
    @Override
    public List<Map<String, String>> getMetaData(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getMetaData(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取元数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * Calls the agent's addMetaData method; the interface name setMetaData and the agent name
     * differ.
     */
    @Override
    public void setMetaData(File srcFile, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.addMetaData(srcFile, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加元数据失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the agent's result map. An error during checking raises BizException rather than
     * producing a map.
     */
    @Override
    public Map<String, String> checkFile(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.checkFile(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "检测文档规范性失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns false only when the agent reports false. A transport or agent error raises
     * BizException instead, so callers must catch that separately from a failed verification.
     */
    @Override
    public boolean checkSignature(File srcFile, String id) {
        try (HTTPAgent agent = createAgent()) {
            return agent.checkSignature(srcFile, id);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "验证签名失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same contract as checkSignature: an exception means the check could not run, and false is
     * the agent's answer.
     */
    @Override
    public boolean checkSeal(File srcFile, String id) {
        try (HTTPAgent agent = createAgent()) {
            return agent.checkSeal(srcFile, id);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "验证印章失败: " + e.getMessage(), e);
        }
    }

    /**
     * The map's values are typed Object, so callers must cast them to the types the agent places
     * there.
     */
    @Override
    public Map<String, Object> getSignature(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getSignature(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取签名失败: " + e.getMessage(), e);
        }
    }

    /**
     * The seal counterpart of getSignature, with the same Object-typed values.
     */
    @Override
    public Map<String, Object> getSeal(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getSeal(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取印章失败: " + e.getMessage(), e);
        }
    }

    /**
     * The list of MarkPosition areas is sent in one call.
     */
    @Override
    public void addMask(File srcFile, OutputStream out, List<MarkPosition> markPositions) {
        try (HTTPAgent agent = createAgent()) {
            agent.addMask(srcFile, out, markPositions);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "添加掩膜失败: " + e.getMessage(), e);
        }
    }

    /**
     * out is the last parameter here, while fileTextMask takes it second, so positional calls must
     * follow each signature. dpi, target and mode are forwarded unchecked.
     */
    @Override
    public void fileTextDesensitizer(File srcFile, List<TextMask> textMasks, Const.Target target,
                                     Const.DesensitizationMode mode, int dpi, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.fileTextDesensitizer(srcFile, textMasks, target, mode, dpi, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文档脱敏失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes SemanticMask rules instead of TextMask and writes to out, which again comes last.
     */
    @Override
    public void semanticDesensitize(File srcFile, List<SemanticMask> semanticMasks, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.semanticDesensitize(srcFile, semanticMasks, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "语义脱敏失败: " + e.getMessage(), e);
        }
    }

    /**
     * The TextMask list comes after out, the reverse of fileTextDesensitizer's order.
     */
    @Override
    public void fileTextMask(File srcFile, OutputStream out, List<TextMask> textMasks) {
        try (HTTPAgent agent = createAgent()) {
            agent.fileTextMask(srcFile, out, textMasks);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文本掩码脱敏失败: " + e.getMessage(), e);
        }
    }

    /**
     * The Cipher object is forwarded as given; the same kind of object is used by decrypt.
     */
    @Override
    public void encrypt(File srcFile, OutputStream out, Cipher cipher) {
        try (HTTPAgent agent = createAgent()) {
            agent.encrypt(srcFile, out, cipher);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文档加密失败: " + e.getMessage(), e);
        }
    }

    /**
     * Mirrors encrypt, with a message naming decryption.
     */
    @Override
    public void decrypt(File srcFile, OutputStream out, Cipher cipher) {
        try (HTTPAgent agent = createAgent()) {
            agent.decrypt(srcFile, out, cipher);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文档解密失败: " + e.getMessage(), e);
        }
    }

    /**
     * A call with only three arguments resolves here with an empty attachments array, because the
     * List overload needs a fourth argument.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void imagesToDoubleLayerOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       Group<String, String, File>... attachments) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToDoubleLayerOFD(srcFiles, out, metas, attachments);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "生成双层OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Takes attachments as a List instead of varargs, and shares its failure message with the
     * varargs form.
     */
    @Override
    public void imagesToDoubleLayerOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       List<Group<String, String, File>> attachments) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToDoubleLayerOFD(srcFiles, out, metas, attachments);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "生成双层OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a map keyed by Integer with String text, built by the agent while it also writes the
     * OFD to out.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<Integer, String> imagesToDoubleLayerOFDAndGetText(List<File> srcFiles, OutputStream out,
                                                                 Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            return agent.imagesToDoubleLayerOFDAndGetText(srcFiles, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "生成双层OFD并获取文字失败: " + e.getMessage(), e);
        }
    }

    /**
     * The PDF counterpart of the varargs double-layer OFD method; three-argument calls likewise
     * send an empty array.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void imagesToDoubleLayerPDF(List<File> srcFiles, OutputStream out, Map<String, String> metas,
                                       Group<String, String, File>... attachments) {
        try (HTTPAgent agent = createAgent()) {
            agent.imagesToDoubleLayerPDF(srcFiles, out, metas, attachments);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "生成双层PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the agent's Integer-to-String map. If close fails after the call, the map is lost
     * and BizException is thrown.
     */
    @Override
    public Map<Integer, String> getFileText(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getFileText(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "提取文档文字失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same return shape as getFileText, with a message naming OCR.
     */
    @Override
    public Map<Integer, String> getOcrText(File srcFile) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getOcrText(srcFile);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "OCR文字识别失败: " + e.getMessage(), e);
        }
    }

    /**
     * index is a plain int array, not varargs, so callers must build the array; null is forwarded
     * as given.
     */
    @Override
    public Map<Integer, String> getFilePageSize(File srcFile, int[] index) {
        try (HTTPAgent agent = createAgent()) {
            return agent.getFilePageSize(srcFile, index);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "获取页面尺寸失败: " + e.getMessage(), e);
        }
    }

    /**
     * index and the data stream go to the agent unchanged; dataStream is not closed here.
     */
    @Override
    public void appendTemplate(File templateFile, OutputStream out, int index, InputStream dataStream) {
        try (HTTPAgent agent = createAgent()) {
            agent.appendTemplate(templateFile, out, index, dataStream);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "模板追加失败: " + e.getMessage(), e);
        }
    }

    /**
     * title, the two input streams and metas are forwarded in order. The streams stay owned by the
     * caller.
     */
    @Override
    public void templateToOFD(String title, InputStream templateStream, InputStream xmlStream,
                              OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.templateToOFD(title, templateStream, xmlStream, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "模板转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Same arguments as templateToOFD but routed to the agent's fast method; the message text
     * tells them apart.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void fastTemplateToOFD(String title, InputStream templateStream, InputStream xmlStream,
                                  OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.fastTemplateToOFD(title, templateStream, xmlStream, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "快速模板转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Delegates with a null xmlData, so it reuses the two-argument method's agent handling and
     * error wrapping and opens exactly one agent.
     */
    @Override
    public void flowTemplateToOFD(FileDataSource fileDataSource, OutputStream out) {
        flowTemplateToOFD(fileDataSource, null, out);
    }

    /**
     * Also serves the one-argument form, so xmlData may be null on this path.
     */
    @Override
    public void flowTemplateToOFD(FileDataSource template, FileDataSource xmlData, OutputStream out) {
        try (HTTPAgent agent = createAgent()) {
            agent.flowTemplateToOFD(template, xmlData, out);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "流式模板转OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * Both outputs are requested in one call that writes to the single out stream.
     */
    @Override
    public void templateToOFDAndPDF(String title, InputStream templateStream, InputStream xmlStream,
                                    OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.templateToOFDAndPDF(title, templateStream, xmlStream, out, metas);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "模板转OFD+PDF失败: " + e.getMessage(), e);
        }
    }

    /**
     * Passes null as the agent's fourth argument, so callers cannot supply that value through this
     * interface.
     */
    @Override
    public void multiFilesToOFD(List<File> srcFiles, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.multiFilesToOFD(srcFiles, out, metas, null);
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "多文件合并OFD失败: " + e.getMessage(), e);
        }
    }

    /**
     * A null metas is replaced by Map.of(), an immutable empty map, so the agent never receives
     * null here; non-null maps are forwarded unchanged.
     */
    @Override
    public void fileArchive(ArchiveInfo archiveInfo, OutputStream out, Map<String, String> metas) {
        try (HTTPAgent agent = createAgent()) {
            agent.fileArchive(archiveInfo, out, metas != null ? metas : Map.of());
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "文件封装(OFD档案)失败: " + e.getMessage(), e);
        }
    }

    /**
     * A single volatile write with no lock. It takes effect for agents created afterwards on any
     * thread, and because the bean is shared, one caller's setting applies to all later calls.
     */
    @Override
    public void setMultiple(boolean state) {
        this.multiple = state;
    }

}
