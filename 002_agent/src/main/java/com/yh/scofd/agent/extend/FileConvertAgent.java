/*
 * Turns document jobs into conversion packets and sends them through the inherited convert call.
 * Each public method follows the same steps: it builds a Packet with a pack type and a target,
 * adds a command or options and the source FileDataSource, then converts. Methods that produce a
 * document write the result straight into the caller's OutputStream, which is left open. Query
 * methods convert into an in-memory buffer, read it back through resultStream, and cast the single
 * deserialized object to a Map, String or boolean. Every Packet is closed before the method
 * returns, either by try-with-resources or by a finally block.
 */
package com.yh.scofd.agent.extend;

import com.yh.scofd.agent.ConvertException;
import com.yh.scofd.agent.HTTPAgent;
import com.yh.scofd.agent.wrapper.Const;
import com.yh.scofd.agent.wrapper.PackException;
import com.yh.scofd.agent.wrapper.Packet;
import com.yh.scofd.agent.wrapper.model.Cipher;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.Pair;
import com.yh.scofd.agent.wrapper.model.SealInfo;
import com.yh.scofd.agent.wrapper.model.TextInfo;
import com.yh.scofd.agent.wrapper.model.TextMask;
import com.yh.scofd.agent.wrapper.model.semantic.Semantic;
import com.yh.scofd.agent.wrapper.model.semantic.SemanticMask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Adds one public operation per server-side job on top of HTTPAgent; the class itself keeps no
 * fields, so each call builds and closes its own Packet.
 */
public class FileConvertAgent extends HTTPAgent {
    /**
     * Each constructor only forwards its arguments to the HTTPAgent constructor with the same
     * parameter list.
     */
    public FileConvertAgent(String baseURL, long delay) {
        super(baseURL, delay);
    }

    public FileConvertAgent(String baseURL, Map<String, String> headers) {
        super(baseURL, headers);
    }

    public FileConvertAgent(String baseURL, long delay, int PoolSize) {
        super(baseURL, delay, PoolSize);
    }

    public FileConvertAgent(String baseURL) {
        super(baseURL);
    }

    /**
     * 将html解析结果生成为OFD文件
     *
     * @param htmlFile      html解析文件
     * @param semanticsTree 解析结果(语义树)
     * @param out           转换后OutputStream(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void htmlToOFDGenSemantics(FileDataSource htmlFile, // 传入解析后的html文件
                                      byte[] semanticsTree, OutputStream out)
            throws PackException, IOException, ConvertException {
        // 构造转换包，HTML->OFD
        try (Packet zip = new Packet(
                Const.PackType.HTML, Const.Target.OFD)) {
            // A4纸张尺寸（毫米）
            zip.appendFileDataSource(htmlFile,210f, 297f,0);
            // The semantic tree is sent as raw bytes, next to the HTML file that was appended with
            // an A4 page size of 210 by 297.
            zip.semantic(semanticsTree);
            // The result is written into out as it is produced, and out is not closed here.
            convert(zip, out);
        }
    }


    /**
     * 以无版式文件PDF为模板，结合语义树生成为OFD文件
     *
     * @param pdfFile       PDF文件
     * @param semanticList  语义树
     * @param out           转换后OutputStream(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void fileToOFDGenSemantics(FileDataSource pdfFile,
                                      List<Semantic> semanticList, OutputStream out)
            throws PackException, IOException, ConvertException {
        // 构造转换包，文件->OFD
        try (Packet zip = new Packet(
                Const.PackType.COMMON, Const.Target.OFD)) {
            // Unlike the HTML path, no page size is given here: width, height and the last numeric
            // argument are all zero.
            zip.appendFileDataSource(pdfFile, 0, 0,0);
            zip.semantic(semanticList);
            convert(zip, out);
        }
    }

    /**
     * 将office文档转为PDF
     *
     * @param srcFile office文档源文件
     * @param out     转换后PDF输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @param metas   元数据
     * @throws IOException
     * @throws ConvertException
     * @throws PackException
     */
    public void officeToPDF(FileDataSource srcFile, OutputStream out, Map<String, String> metas)
            throws IOException, ConvertException, PackException {
        // 构造转换包，Word->PDF
        try (Packet zip = new Packet(
                Const.PackType.COMMON, Const.Target.PDF)) {
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // The caller's metadata map goes into the same packet as the file, so it travels with
            // the Word-to-PDF request.
            metadata(zip, metas);
            convert(zip, out);
        }
    }


    /**
     * 获取文件OCR文字识别结果
     *
     * @param srcFile 源文件
     * @return OCR识别结果
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public Map<Integer, String> getOcrText(FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // The public entry point always passes true as the replace flag, so callers cannot choose
        // false.
        return getOcrTextFormat(srcFile, true);
    }


    private Map<Integer, String> getOcrTextFormat(FileDataSource srcFile, boolean replaceFlag)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // 构造转换包，文件->TEXT
        try (Packet zip = new Packet(
                Const.PackType.TEXT, Const.Target.TEXT)) {
            // The boolean becomes the string "true" or "false" and is sent as the command's
            // argument.
            zip.command("getOcrText", replaceFlag + "");
            // The packet is still open when the helper converts it, and the surrounding try closes
            // it only after the result map has been returned.
            return sendGetTextRequest(zip, srcFile);
        }
    }

    /**
     * 获取文件文本
     *
     * @param srcFile 源文件
     * @return 文本结果
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     * @throws ClassNotFoundException
     */
    public Map<Integer, String> getFileText(FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // 构造转换包，文件->TEXT
        try (Packet zip = new Packet(
                Const.PackType.TEXT, Const.Target.TEXT)) {
            zip.command("getFileText");
            return sendGetTextRequest(zip, srcFile);
        }
    }

    /**
     * getOcrText and getFileText both use this helper, and each sets its own command on the packet
     * before calling it.
     */
    private Map<Integer, String> sendGetTextRequest(Packet zip, FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // The source file is appended after the caller's command, so the packet carries the
        // command first and then the file.
        zip.appendFileDataSource(srcFile, 0, 0,0);
        // 结果转换到内存
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole converted result is held in memory, because it must be deserialized as a
        // single object rather than streamed.
        convert(zip, baos);
        // 将内存流转变为可反序列化的流
        ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
        // resultStream wraps the buffered bytes, and readObject below expects exactly one
        // serialized object in them.
        ObjectInputStream ois = resultStream(swapStream);
        // 反序列化
        Map<Integer, String> ret = (Map<Integer, String>) ois.readObject();
        // Closing a ByteArrayOutputStream has no effect, so these calls release nothing that
        // depends on their order.
        baos.close();
        ois.close();
        IOUtils.closeQuietly(baos);
        return ret;
    }

    /**
     * 图像防篡改
     *
     * @param srcFile   待处理文档
     * @param out       输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap) 后缀名不变)
     * @param imageInfo 图像信息
     * @param mk        起始位置
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void addImageMark(FileDataSource srcFile,
                             OutputStream out, ImageInfo imageInfo, MarkPosition mk)
            throws PackException, IOException, ConvertException {
        // The packet targets OFD, and the output file keeps the suffix of the input.
        try (Packet zip = new Packet(
                Const.PackType.COMMON, Const.Target.OFD)) {
            // The image mark and its start position are added first, and only then the document
            // that receives them.
            zip.addImageMark(imageInfo, mk);
            zip.appendFileDataSource(srcFile, 0, 0,0);
            convert(zip, out);
        }
    }


    /**
     * 文本防篡改
     *
     * @param srcFile     原始文件
     * @param out         输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap) 后缀名不变)
     * @param text        文本信息
     * @param mk          起始位置
     * @param printable   是否可打印
     * @param visible     是否显示符号标记
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void addTextMark(FileDataSource srcFile, OutputStream out,
                            TextInfo text, MarkPosition mk, boolean printable, boolean visible)
            throws PackException, IOException, ConvertException {
        try (Packet zip = new Packet(
                Const.PackType.COMMON, Const.Target.OFD)) {
            // The printable and visible flags go to the server unchanged, together with the text
            // and its position.
            zip.textMark(text, mk, printable, visible);
            zip.appendFileDataSource(srcFile, 0, 0,0);
            convert(zip, out);
        }
    }

    /**
     * @param srcFile           原始文件
     * @param textMaskList      脱敏内容
     * @param target            输出文件格式
     * @param desensitizationMode     脱敏模式
     * @param dpi               ofd转换图像DPI
     * @param out               输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap) 后缀名不变)
     * @throws IOException
     * @throws PackException
     * @throws ConvertException
     */
    public void fileTextDesensitizer(FileDataSource srcFile,
                                                   List<TextMask> textMaskList,
                                                   Const.Target target,
                                                   Const.DesensitizationMode desensitizationMode,
                                                   int dpi,
                                                   OutputStream out) throws IOException, PackException, ConvertException {
        // The pack type is DOUBLE_OFD and the packet target is MASK; the output format the caller
        // asked for is set separately below.
        try (Packet zip = new Packet(
                Const.PackType.DOUBLE_OFD, Const.Target.MASK)) {
            // This is the only call in the class that passes a non-zero last argument: the
            // caller's DPI for image output.
            zip.appendFileDataSource(srcFile, 0, 0,dpi);
            // The mode is stored as a root attribute of the packet rather than as a command
            // argument.
            zip.addRootAttribute("DesensitizationMode", desensitizationMode);
            zip.textMask(textMaskList);
            // The caller's target decides the saved format, while the packet itself keeps MASK as
            // its target.
            zip.setSavaType(target);
            convert(zip, out);
        }
    }

    /**
     * OFD文档签章
     *
     * @param srcFile 待处理文档(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @param out     输出文档OutputStream
     * @param info    印章信息
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void addSeal(FileDataSource srcFile, OutputStream out, SealInfo info)
            throws PackException, IOException, ConvertException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // The two fixed strings are sent as the first two seal arguments with every call; only
            // the SealInfo comes from the caller.
            zip.seal("YH", "YH-OES", info);
            convert(zip, out);
        }

    }

    /**
     * 删除OFD文件签名
     *
     * @param srcFile 待处理文档
     * @param out     输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @param wipe    清除签名配置<签章模式, 开关>
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void removeSeal(FileDataSource srcFile, OutputStream out, Pair<Const.SealMode, Boolean>... wipe)
            throws PackException, IOException, ConvertException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // The removeSeal command is always set, even when no pairs are given.
            zip.command("removeSeal");
            // Each pair adds one mode and on/off entry, so two pairs add two entries. With an
            // empty varargs array the loop adds nothing and only the bare command is sent.
            for (Pair<Const.SealMode, Boolean> pair : wipe) {
                zip.removeSeal(pair.key(), pair.value());
            }
            zip.appendFileDataSource(srcFile, 0, 0,0);
            convert(zip, out);
        }
    }


    /**
     * 获取OFD文件基本签名信息
     *
     * @param srcFile srcFile 待处理OFD文件
     * @return 签名信息
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public Map<String, Object> getSignature(FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // The nested try closes the buffer first and then the packet, whether the method
            // returns or throws.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                zip.command("getSignature");
                zip.appendFileDataSource(srcFile, 0, 0,0);
                convert(zip, baos);
                // 将内存流转变为可反序列化的流
                ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
                ObjectInputStream ois = resultStream(swapStream);
                // Only the Map type is checked at runtime; its key and value types are not checked
                // until the entries are used.
                Map<String, Object> ret = (Map<String, Object>) ois.readObject();
                swapStream.close();
                ois.close();
                return ret;
            }
        }
    }


    /**
     * 获取OFD文件基本签章信息
     *
     * @param srcFile srcFile 待处理OFD文件
     * @return 签章信息
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public Map<String, Object> getSeal(FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // Same request shape as getSignature, with the command "getSeal" and an OFD target.
            zip.command("getSeal");
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // 结果转换到内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(zip, baos);
            // 将内存流转变为可反序列化的流
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // 反序列化
            Map<String, Object> ret = (Map<String, Object>) ois.readObject();
            baos.close();
            swapStream.close();
            ois.close();
            return ret;
        }
    }


    /**
     * 检验OFD文件所有签名
     *
     * @param srcFile 待处理OFD文件
     * @return 验签结果
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public String checkSignature(FileDataSource srcFile)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        Const.Target target;
        // The suffix check is case-insensitive: a suffix of "Pdf" becomes "pdf" and selects the
        // PDF target. A FileDataSource built from a name without a dot has the suffix "", which
        // reaches the exception below.
        if (srcFile.getFileSuffix().toLowerCase()
                .endsWith("pdf")) {
            target = Const.Target.PDF;
        } else if(srcFile.getFileSuffix().toLowerCase()
                .endsWith("ofd")){
            target = Const.Target.OFD;
        } else {
            // Any suffix that ends in neither pdf nor ofd is rejected before a packet is built or
            // a request is sent.
            throw new IllegalArgumentException("Unsupported file formats");
        }
        return verifySign(srcFile, target);
    }

    private String verifySign(FileDataSource srcFile, Const.Target target)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // The target chosen from the suffix becomes the packet target, so PDF and OFD files go out
        // with different targets.
        try (Packet zip = new Packet(Const.PackType.COMMON, target)) {
            // The argument is the string "-1", while the overload that checks one signature passes
            // the caller's id in the same place.
            zip.command("checkSignature", "-1");
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // 结果转换到内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(zip, baos);
            // 将内存流转变为可反序列化的流
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // 反序列化
            String ret = (String) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        }
    }


    /**
     * 验证OFD指定签名
     *
     * @param srcFile     待处理OFD文件
     * @param id          签名ID
     */
    public boolean checkSignature(FileDataSource srcFile, String id)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // This overload always uses the OFD target, whatever the file's suffix, unlike
        // checkSignature(srcFile), which can pick PDF.
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            zip.command("checkSignature", id);
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // 结果转换到内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(zip, baos);
            // 将内存流转变为可反序列化的流
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // 反序列化
            boolean ret = (boolean) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        }
    }


    /**
     * 验证指定签章
     *
     * @param srcFile 待处理OFD文件
     * @param id      签章ID, 可使用getSeal接口获取签章列表
     */
    public boolean checkSeal(FileDataSource srcFile, String id)
            throws PackException, IOException, ConvertException, ClassNotFoundException {
        // The packet is created outside a try block and closed in the finally below, so exceptions
        // thrown while closing are swallowed instead of propagated.
        Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // The id is the seal id, passed as the command argument in the same way as the
            // signature id in checkSignature.
            zip.command("checkSeal", id);
            zip.appendFileDataSource(srcFile, 0, 0,0);
            // 结果转换到内存
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            convert(zip, baos);
            // 将内存流转变为可反序列化的流
            ByteArrayInputStream swapStream = new ByteArrayInputStream(baos.toByteArray());
            ObjectInputStream ois = resultStream(swapStream);
            // 反序列化
            boolean ret = (boolean) ois.readObject();
            ois.close();
            swapStream.close();
            baos.close();
            return ret;
        } finally {
            IOUtils.closeQuietly(zip);

        }
    }

    /**
     * OFD加密(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     *
     * @param srcFile  待加密OFD文件
     * @param out      加密数据输出
     * @param provider 加密配置
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void encrypt(FileDataSource srcFile, OutputStream out, Cipher provider)
            throws PackException, IOException, ConvertException {
        // The boolean chooses the direction in the shared helper: true here for encryption, false
        // in decrypt.
        encryptAndDecrypt(srcFile, out, provider, true);
    }

    /**
     * OFD解密
     *
     * @param srcFile  待解密OFD文件
     * @param out      解密数据输出(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @param provider 加密配置
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void decrypt(FileDataSource srcFile, OutputStream out, Cipher provider)
            throws PackException, IOException, ConvertException {
        encryptAndDecrypt(srcFile, out, provider, false);
    }

    private void encryptAndDecrypt(FileDataSource srcFile, OutputStream out, Cipher provider, boolean isEncrypt)
            throws PackException, IOException, ConvertException {
        Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD);
        try {
            // Exactly one of the two cipher settings is put on the packet, each with the same
            // Cipher argument.
            if (isEncrypt) {
                zip.encrypt(provider);
            } else {
                zip.decrypt(provider);
            }
            zip.appendFileDataSource(srcFile, 0, 0,0);
            convert(zip, out);
        } finally {
            // closeQuietly drops any IOException from closing, so only errors from the conversion
            // reach the caller.
            IOUtils.closeQuietly(zip);
        }
    }

    /**
     * OFD合并
     *
     * @param srcFile 待处理OFD文件
     * @param out     输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @param srcFiles  待合并OFD文件列表
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void OFDMerge(FileDataSource srcFile, List<FileDataSource> srcFiles, OutputStream out)
            throws PackException, IOException, ConvertException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // The documents to merge are numbered from 1 in list order; a list of three gets
            // indices 1, 2 and 3. An empty list adds nothing, and only the target document is
            // sent.
            for(int i = 0; i < srcFiles.size(); i++){
                // getInputStream opens a new stream for FILE sources, but returns the stored
                // stream itself for INPUT_STREAM sources.
                zip.mergeDoc(srcFiles.get(i).getInputStream(), i+1);
            }
            // 目标文档
            zip.appendFileDataSource(srcFile, 0, 0,0);
            convert(zip, out);
        }
    }

    /**
     * 语义脱敏
     *
     * @param semanticMaskList 语义标识配置集合
     * @param fileDataSource       待脱敏OFD文件
     * @param out       输出文件(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap) 后缀名不变
     * @throws IOException
     * @throws PackException
     * @throws ConvertException
     */
  
    public void semanticDesensitize(
            FileDataSource fileDataSource,
            List<SemanticMask> semanticMaskList,
            OutputStream out) throws IOException, PackException, ConvertException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // Here the file is appended before the mask list, which is the reverse of the order
            // used for image and text marks.
            zip.appendFileDataSource(fileDataSource, 0, 0,0);
            // The semantic mask list is attached as its own packet entry, separate from the text
            // masks used by fileTextDesensitizer.
            zip.semanticDesensitize(semanticMaskList);
            convert(zip, out);
        }
    }

    /**
     * 导出OFD文档自定义标签
     *
     * @param fileDataSource          自定义标签文件
     * @param exportType     自定义标签导出格式
     * @param out            输出数据(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap)
     * @throws PackException
     * @throws IOException
     * @throws ConvertException
     */
    public void exportOFDCustomTag(FileDataSource fileDataSource,
                                   Const.CustomTagExportType exportType,
                                   OutputStream out)
            throws PackException, IOException, ConvertException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // The command name comes from the enum's value, so the export type alone decides which
            // command the server runs.
            zip.command(exportType.getValue());
            zip.appendFileDataSource(fileDataSource, 0, 0,0);
            convert(zip, out);
        }
    }

    /**
     * ofd版式文件导出ofd附件信息
     * @param fileDataSource OFD版式文件
     * @param out 版式附件接收流(内部不会主动关闭，需手动关闭流 建议：CloseShieldInputStream.wrap) ，用户可自定义接收流接收zip
     * @throws IOException
     * @throws ConvertException
     * @throws PackException
     */
    public void exportOFDBusinessData(FileDataSource fileDataSource, OutputStream out)
            throws IOException, ConvertException, PackException {
        try (Packet zip = new Packet(Const.PackType.COMMON, Const.Target.OFD)) {
            // The business data is sent back as a single stream and copied into out without
            // further processing; no deserialization happens here.
            zip.command("getBusinessData");
            zip.appendFileDataSource(fileDataSource, 0, 0,0);
            convert(zip, out);
        }
    }
}
