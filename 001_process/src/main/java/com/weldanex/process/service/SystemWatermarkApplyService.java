/*
 * Adds a system-wide text or image watermark to an OFD or PDF file named by fileId, using a JSON
 * configuration fetched from the auth configuration service's "watermark" domain. apply checks the
 * request, loads the config through a single-slot cache refreshed at most every ten seconds,
 * classifies the file, reads its bytes and passes them to applyToBytes. applyToBytes writes the
 * bytes to a temp file, asks the conversion client for the page count, builds the mark region and
 * the text or image info, and calls the conversion method for the file kind. The temp file is
 * deleted in a finally block. A missing or disabled config, or an unsupported file, gives a
 * skipped result, and failures while marking become BizException.
 */
package com.weldanex.process.service;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.weldanex.api.client.AuthFeignClient;
import com.weldanex.api.dto.ApplySystemWatermarkRequest;
import com.weldanex.api.dto.ApplySystemWatermarkVO;
import com.weldanex.api.dto.ConfigFileDTO;
import com.weldanex.api.dto.ConfigVO;
import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.common.result.Result;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.support.ProcessIndexedFileReader;
import com.yh.scofd.agent.wrapper.model.ImageInfo;
import com.yh.scofd.agent.wrapper.model.MarkPosition;
import com.yh.scofd.agent.wrapper.model.TextInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 系统默认水印加载器（基于 auth 配置中心的 configValue JSON）
 *
 * <h3>1. 数据源：auth 配置中心的 configValue</h3>
 *
 * <pre>
 *   domain = "watermark"
 *   configKey = "watermark-config"
 *   configValue = JSON：
 *
 *   {
 *     "enabled": true,
 *     "type": "text" | "image",
 *     "text": "内部资料，请勿外传",
 *     "imageUrl": "/config/watermark/logo.png",     // type=image 时使用，也接受 imagePath
 *     "position": "center|top-left|tiled|...",
 *     "opacity": 10,              // 百分比 0~100
 *     "rotate": 45,               // 度数
 *     "fontSize": 17              // 字号 pt
 *   }
 * </pre>
 *
 * <h3>2. 处理流程</h3>
 *
 * <ol>
 *   <li>拉配置中心同域配置（10s 内存缓存），解析为水印配置</li>
 *   <li><b>type=image / img</b>：用 {@code imageUrl} 经 {@link AuthFeignClient#getConfigFile} 拉 Base64 图片</li>
 *   <li><b>type=text</b>（默认）：文字水印 + 指定字号/颜色</li>
 *   <li>position=tiled → 平铺；否则按对应九宫格/中心定位</li>
 *   <li>透明度（百分比 0~100）换算为 alpha（0~255）</li>
 *   <li>取页数 → 加水印 → 返回文件名 + Base64</li>
 * </ol>
 *
 * <h3>3. 失败 / 跳过</h3>
 *
 * 拉不到配置 / enabled=false / 文件类型不支持 → 不加水印，返回 skipped。
 * 加水印执行失败：抛 {@link BizException}。
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SystemWatermarkApplyService {

    /**
     * Domain queried on the auth service; all entries of this domain come back and one is picked
     * in fetchAndParseConfig.
     */
    public static final String CONFIG_DOMAIN = "watermark";
    /**
     * Preferred entry key; if no entry carries it, the first entry of the domain is used instead.
     */
    public static final String CONFIG_KEY = "watermark-config";

    /**
     * Font name passed into every text watermark.
     */
    private static final String DEFAULT_FONT = "宋体";
    /** 默认文字水印颜色（灰色 #808080）；末两位透明度由 opacity 算出 */
    private static final String DEFAULT_COLOR_RGB = "808080";

    /** A4 页面（毫米） */
    private static final float PAGE_WIDTH_MM = 210.0f;
    /**
     * Every layout calculation assumes an A4 portrait page in millimetres, whatever the document's
     * real page size is.
     */
    private static final float PAGE_HEIGHT_MM = 297.0f;

    /**
     * Upper bound on the page list, so pages after the 500th get no watermark.
     */
    private static final int MAX_PAGES = 500;

    /** 配置缓存 TTL：10s 内复用，配置修改后最多 10s 生效 */
    private static final long CONFIG_CACHE_TTL_MS = 10_000L;

    private final AuthFeignClient authFeignClient;
    private final ConversionServiceClient conversionClient;
    /**
     * Supplies the source document bytes for the fileId given in the request.
     */
    private final ProcessIndexedFileReader indexedFileReader;

    /** 单槽配置缓存 */
    private volatile CachedWatermarkConfig cachedConfig;

    /**
     * 拉取 auth 配置中心 watermark 域最新配置（命中 10s 内存缓存），未启用直接跳过。
     */
    public ApplySystemWatermarkVO apply(ApplySystemWatermarkRequest request) {
        // Rejected before any remote call, so a bad request never touches the config service or
        // the file store.
        if (request == null || request.getFileId() == null) {
            throw new BizException(ErrorCode.PARAM_ERROR, "fileId不能为空");
        }

        // A null config, which comes from a missing, unreadable or unparsable entry, is treated
        // the same as enabled=false.
        WatermarkConfig cfg = loadConfig();
        if (cfg == null || !cfg.enabled) {
            return ApplySystemWatermarkVO.skipped();
        }

        // The fallback name "file" has no extension, so the kind then depends only on fileType and
        // mimeType, and the temp-file suffix is taken from the kind.
        String fileName = StringUtils.hasText(request.getFileName()) ? request.getFileName() : "file";
        FileKind kind = resolveFileKind(fileName, request.getFileType(), request.getMimeType());
        if (kind == FileKind.UNSUPPORTED) {
            log.info("[系统水印] 跳过不支持的文件类型: fileId={}, fileName={}, fileType={}",
                    request.getFileId(), fileName, request.getFileType());
            return ApplySystemWatermarkVO.skipped();
        }

        // The source bytes are read only after the config and file type checks pass, so skipped
        // requests cost no file read.
        byte[] sourceData = indexedFileReader.readBytesByFileId(request.getFileId());
        byte[] watermarked = applyToBytes(sourceData, fileName, kind, cfg);
        return ApplySystemWatermarkVO.of(fileName, Base64.getEncoder().encodeToString(watermarked));
    }

    /**
     * 在字节层加水印并返回处理后的字节。支持 OFD/PDF。
     */
    private byte[] applyToBytes(byte[] sourceData, String fileName, FileKind kind, WatermarkConfig cfg) {
        // The conversion client works on files, not streams, so the bytes are copied to disk
        // first.
        File tempFile = writeTempFile(sourceData, fileName, kind);
        try {
            int[] pages = resolvePages(tempFile);
            boolean tiled = cfg.tiled;
            MarkPosition markPosition = buildMarkPosition(cfg, tiled, pages);

            // All four conversion calls write their output into this in-memory buffer.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (cfg.image) {
                ImageInfo imageInfo = buildImageInfo(cfg, tiled);
                // PDF and OFD use separate conversion methods; FileKind.OFD takes the else branch.
                if (kind == FileKind.PDF) {
                    conversionClient.addImageMarkToPDF(tempFile, baos, imageInfo, markPosition);
                } else {
                    conversionClient.addImageMark(tempFile, baos, imageInfo, markPosition);
                }
            } else {
                TextInfo textInfo = buildTextInfo(cfg, tiled);
                if (kind == FileKind.PDF) {
                    conversionClient.addTextMarkToPDF(tempFile, baos, textInfo, markPosition, true, true);
                } else {
                    conversionClient.addTextMark(tempFile, baos, textInfo, markPosition, true, true);
                }
            }

            // An empty output is treated as a failure, not returned as an empty document.
            byte[] result = baos.toByteArray();
            if (result == null || result.length == 0) {
                throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "水印处理结果为空");
            }
            log.info("[系统水印] 已加水印: fileName={}, kind={}, type={}, pages={}, opacity={}, alpha={}, rotate={}, position={}",
                    fileName, kind, cfg.image ? "image" : "text", pages.length,
                    cfg.opacity, toOfdAlpha(cfg.opacity), cfg.rotate, cfg.position);
            return result;
        } catch (BizException e) {
            throw e;
        } catch (Exception e) {
            log.error("[系统水印] 加水印失败: fileName={}, kind={}, error={}", fileName, kind, e.getMessage(), e);
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "加水印失败: " + e.getMessage());
        } finally {
            // Runs on success and on every exception, so no temp file is left behind by a failed
            // conversion.
            deleteTempFile(tempFile);
        }
    }

    private TextInfo buildTextInfo(WatermarkConfig cfg, boolean tiled) {
        String text = StringUtils.hasText(cfg.text) ? cfg.text : "水印";
        // Example: opacity 30 gives alpha 77, which is 0x4D, so the colour is "#8080804D".
        String color = toRgbaColor(cfg.opacity);
        return new TextInfo(text, DEFAULT_FONT, cfg.fontSize, color, cfg.rotate, tiled);
    }

    private ImageInfo buildImageInfo(WatermarkConfig cfg, boolean tiled) {
        // The image is fetched from the auth service on every apply call; only the JSON config is
        // cached.
        byte[] imageBytes = loadWatermarkImage(cfg.imageUrl);
        String imageType = guessImageType(cfg.imageUrl);
        InputStream in = new ByteArrayInputStream(imageBytes);
        int alpha = toOfdAlpha(cfg.opacity);
        return new ImageInfo(imageType, in, alpha, tiled, cfg.rotate);
    }

    private byte[] loadWatermarkImage(String imageUrl) {
        if (!StringUtils.hasText(imageUrl)) {
            throw new BizException(ErrorCode.PARAM_ERROR, "图片水印已启用但未配置 imageUrl");
        }
        // Example: "/config/watermark/logo.png" becomes "config/watermark/logo.png" before the
        // lookup.
        String relativePath = normalizeConfigRelativePath(imageUrl);
        Result<ConfigFileDTO> result = authFeignClient.getConfigFile(relativePath);
        // No response, an unsuccessful result, missing data or blank Base64 content all end in the
        // same PARAM_ERROR, and the service message is included when a response exists.
        if (result == null || !result.isSuccess() || result.getData() == null
                || !StringUtils.hasText(result.getData().getContentBase64())) {
            String msg = result == null ? "无响应" : result.getMsg();
            throw new BizException(ErrorCode.PARAM_ERROR, "读取水印图片失败: " + msg);
        }
        try {
            return Base64.getDecoder().decode(result.getData().getContentBase64());
        } catch (IllegalArgumentException e) {
            throw new BizException(ErrorCode.PARAM_ERROR, "水印图片不是合法 Base64");
        }
    }

    /** 按 position 计算水印区域；平铺时覆盖整页 */
    private MarkPosition buildMarkPosition(WatermarkConfig cfg, boolean tiled, int[] pages) {
        // Default box in millimetres: 80×80 for images; for text, 180 wide and 2.5×fontSize high
        // with a 40 mm minimum, so fontSize 17 gives 42.5 and fontSize 12 gives 40.
        float width = cfg.image ? 80.0f : 180.0f;
        float height = cfg.image ? 80.0f : Math.max(cfg.fontSize * 2.5f, 40.0f);
        float x;
        float y;
        // A tiled mark covers the whole A4 page from its top-left corner, and the computed box
        // size is discarded.
        if (tiled) {
            x = 0.0f;
            y = 0.0f;
            // 平铺填满纸面
            width = PAGE_WIDTH_MM;
            height = PAGE_HEIGHT_MM;
        } else {
            // Example: a centred text mark of 180×42.5 gets x=(210−180)/2=15 and
            // y=(297−42.5)/2=127.25.
            float[] xy = resolveXy(cfg.position, width, height);
            x = xy[0];
            y = xy[1];
        }
        return new MarkPosition(x, y, width, height, pages);
    }

    private int[] resolvePages(File tempFile) {
        try {
            // A page count of zero or less, or any exception from the client, falls back to
            // marking only page 1 rather than failing the request.
            int pageCount = conversionClient.getPageCount(tempFile);
            if (pageCount <= 0) {
                return new int[]{1};
            }
            // Pages are 1-based; for example, a 620-page file gives 1..500.
            int n = Math.min(pageCount, MAX_PAGES);
            int[] pages = new int[n];
            for (int i = 0; i < n; i++) pages[i] = i + 1;
            return pages;
        } catch (Exception e) {
            log.warn("[系统水印] 获取页数失败，仅第1页加水印: {}", e.getMessage());
            return new int[]{1};
        }
    }

    // ===================== 配置缓存 =====================

    private WatermarkConfig loadConfig() {
        // The volatile field is read once into a local, so the expiry check and the returned value
        // come from the same snapshot.
        CachedWatermarkConfig snap = this.cachedConfig;
        long now = System.currentTimeMillis();
        if (snap != null && snap.expireAt > now) {
            return snap.config;
        }
        // The fetched result is cached even when it is null, so a missing or failing config is not
        // retried for ten seconds. With no locking, simultaneous misses may each fetch, and the
        // last write wins.
        WatermarkConfig parsed = fetchAndParseConfig();
        this.cachedConfig = new CachedWatermarkConfig(now + CONFIG_CACHE_TTL_MS, parsed);
        return parsed;
    }

    /** 拉配置中心 → 优先取 key=watermark-config，否则取第一条 → 解析 configValue JSON；任一环节拿不到都返回 null（不抛，不加水印） */
    private WatermarkConfig fetchAndParseConfig() {
        try {
            Result<List<ConfigVO>> result = authFeignClient.getConfigListByDomain(CONFIG_DOMAIN);
            // An empty domain, a failed call or a null data list all mean "no watermark", not an
            // error.
            if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
                log.info("[系统水印] 未找到域 {} 的配置，跳过加水印", CONFIG_DOMAIN);
                return null;
            }
            ConfigVO matched = null;
            for (ConfigVO vo : result.getData()) {
                // Null entries are skipped during the key search; any exception in this block,
                // including one from the fallback below, is caught and returns null.
                if (vo == null) continue;
                if (CONFIG_KEY.equals(vo.getConfigKey())) {
                    matched = vo;
                    break;
                }
            }
            // If no entry matches the key, the first entry of the domain is used as the watermark
            // config.
            if (matched == null) matched = result.getData().get(0);
            return parseConfigValue(matched.getConfigValue());
        } catch (Exception e) {
            log.warn("[系统水印] 拉取配置失败，跳过加水印: {}", e.getMessage());
            return null;
        }
    }

    /** 解析 configValue JSON 为水印配置；解析失败返回 null */
    private WatermarkConfig parseConfigValue(String raw) {
        if (!StringUtils.hasText(raw)) {
            return null;
        }
        JSONObject obj;
        try {
            // Surrounding whitespace is trimmed before parsing; any parse exception is logged and
            // turns into a null config.
            obj = JSON.parseObject(raw.trim());
        } catch (Exception e) {
            log.warn("[系统水印] configValue 不是 JSON 对象: {}", e.getMessage());
            return null;
        }
        if (obj == null) {
            return null;
        }
        WatermarkConfig cfg = new WatermarkConfig();
        // getBooleanValue yields false for an absent key, so the watermark stays off unless
        // "enabled" is set explicitly.
        cfg.enabled = obj.getBooleanValue("enabled");
        // type: "text"/"image"；image 同时也接受 img/picture/图片
        String type = obj.getString("type");
        cfg.image = isImageType(type);
        cfg.text = obj.getString("text");
        // imageUrl 缺省时兼容 imagePath 字段
        cfg.imageUrl = firstNonBlank(obj.getString("imageUrl"), obj.getString("imagePath"));
        cfg.position = obj.getString("position");
        // 平铺通过 position=tiled 表达，与 type 正交
        cfg.tiled = isTiledPosition(cfg.position);
        // Defaults when a key is absent or not numeric: opacity 30, rotate 0, fontSize 17. rotate
        // is rounded, so 44.6 becomes 45.
        cfg.opacity = readNumber(obj, "opacity", 30);
        cfg.rotate = (int) Math.round(readNumber(obj, "rotate", 0));
        cfg.fontSize = (float) readNumber(obj, "fontSize", 17);

        // This image-to-text fallback runs before the text check below, so an image config with no
        // URL and no text ends up disabled.
        if (cfg.image && !StringUtils.hasText(cfg.imageUrl)) {
            log.warn("[系统水印] type=image 但未配置 imageUrl，回退为文字水印");
            cfg.image = false;
        }

        // A text mark with no text turns the whole config off, and apply then returns skipped.
        if (!cfg.image && !StringUtils.hasText(cfg.text)) {
            log.info("[系统水印] 未配置水印文字，视为未启用");
            cfg.enabled = false;
        }
        return cfg;
    }

    /**
     * 把字节写入临时文件，供按文件处理的水印接口使用。
     */
    private File writeTempFile(byte[] data, String fileName, FileKind kind) {
        // Empty source bytes are rejected here, before a temp file is created.
        if (data == null || data.length == 0) {
            throw new BizException(ErrorCode.PARAM_ERROR, "源文件字节为空");
        }
        String suffix = "";
        // A dot at index 0 or no dot means no usable extension, so the suffix comes from the kind.
        // For example, "report.PDF" keeps ".PDF", while ".pdf" or "scan" gets ".pdf" or ".ofd".
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            suffix = fileName.substring(dot);
        } else {
            suffix = (kind == FileKind.PDF) ? ".pdf" : ".ofd";
        }
        try {
            Path tempPath = Files.createTempFile("med_wm_", suffix);
            Files.write(tempPath, data);
            return tempPath.toFile();
        } catch (IOException e) {
            throw new BizException(ErrorCode.DOC_CONVERT_FAILED, "创建临时文件失败: " + e.getMessage());
        }
    }

    private static void deleteTempFile(File file) {
        // A failed delete is only logged and never fails the request.
        if (file != null && file.exists() && !file.delete()) {
            log.warn("[系统水印] 删除临时文件失败: {}", file.getAbsolutePath());
        }
    }

    // ===================== 路径归一化 =====================

    /** 把 "config/watermark/xxx.png" 或 "/config/watermark/xxx.png" 归一化为 getConfigFile 接受的相对路径；裸文件名兜底到 "config/{name}" */
    static String normalizeConfigRelativePath(String imageUrl) {
        // Backslashes become slashes and runs of slashes collapse to one; the leading slashes are
        // then stripped. For example, "\\config//watermark\\a.png" becomes
        // "config/watermark/a.png". The input must not be null; the caller checks hasText first.
        String p = imageUrl.trim().replace('\\', '/').replaceAll("/+", "/");
        while (p.startsWith("/")) p = p.substring(1);
        if (!p.contains("/")) {
            // 兜底：裸文件名补上 config/ 目录
            p = "config/" + p;
        }
        return p;
    }

    /** 从路径后缀猜图片类型，默认 png */
    private static String guessImageType(String imageUrl) {
        // Only the ending is checked, case-insensitively; any other suffix, or none, gives "png".
        String lower = imageUrl.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "jpeg";
        if (lower.endsWith(".bmp")) return "bmp";
        if (lower.endsWith(".gif")) return "gif";
        return "png";
    }

    // ===================== 文件类型识别 =====================

    private enum FileKind { OFD, PDF, UNSUPPORTED }

    /**
     * With no dot, lastIndexOf gives −1 and the whole name is used; the default name "file"
     * contains neither keyword.
     */
    private static FileKind resolveFileKind(String fileName, String fileType, String mimeType) {
        // 文件名只看扩展名，避免名称中含 pdf/ofd 字样时误判
        String blob = ((fileName == null ? "" : fileName.substring(fileName.lastIndexOf('.') + 1)) + " "
                + (fileType == null ? "" : fileType) + " "
                + (mimeType == null ? "" : mimeType)).toLowerCase(Locale.ROOT);
        // "pdf" is checked first, so when both keywords appear, for example name "a.ofd" with
        // mimeType "application/pdf", the file is treated as PDF.
        if (blob.contains("pdf")) return FileKind.PDF;
        if (blob.contains("ofd")) return FileKind.OFD;
        return FileKind.UNSUPPORTED;
    }

    // ===================== 配置值解析 =====================

    private static boolean isImageType(String type) {
        if (!StringUtils.hasText(type)) {
            return false;
        }
        String t = type.trim().toLowerCase(Locale.ROOT);
        // Matching is trimmed and case-insensitive; a null, blank or any other value means a text
        // watermark.
        return "image".equals(t) || "img".equals(t) || "picture".equals(t) || "图片".equals(t);
    }

    private static boolean isTiledPosition(String position) {
        if (!StringUtils.hasText(position)) {
            return false;
        }
        String p = position.trim().toLowerCase(Locale.ROOT);
        // Tiling is chosen only through position; resolveXy is not called for these values.
        return "tile".equals(p) || "tiled".equals(p) || "平铺".equals(p);
    }

    /**
     * 把 position 换算成水印区域左上角 x/y（毫米，原点在页面左上角，y 向下增长）。
     */
    private static float[] resolveXy(String position, float width, float height) {
        // Input is normalised so that "Top_Left" and "top left" both become "top-left"; null,
        // blank or unknown values fall through to the centre.
        String p = position == null ? "center" : position.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
        float margin = 10.0f;
        float cx = (PAGE_WIDTH_MM - width) / 2.0f;
        float cy = (PAGE_HEIGHT_MM - height) / 2.0f;
        // Right and bottom edges keep the same 10 mm margin. For example, a 180-wide text box has
        // right x = 210−180−10 = 20.
        float right = PAGE_WIDTH_MM - width - margin;
        float bottom = PAGE_HEIGHT_MM - height - margin;
        switch (p) {
            case "top-left", "left-top", "nw":       return new float[]{margin, margin};
            case "top-right", "right-top", "ne":     return new float[]{right, margin};
            case "top", "top-center", "north":       return new float[]{cx, margin};
            case "bottom-left", "left-bottom", "sw": return new float[]{margin, bottom};
            case "bottom-right", "right-bottom", "se":return new float[]{right, bottom};
            case "bottom", "bottom-center", "south": return new float[]{cx, bottom};
            case "left", "center-left", "west":      return new float[]{margin, cy};
            case "right", "center-right", "east":    return new float[]{right, cy};
            case "center":
            default:                                  return new float[]{cx, cy};
        }
    }

    // ===================== 透明换算 =====================

    /**
     * 把百分比透明度（0~100；(0,1] 之间的值按小数比例处理）换算成 0~255 的 alpha 值。
     *
     * <p>示例：opacity=30 → 30×2.55 = 76.5 → alpha≈77。
     */
    static int toOfdAlpha(double opacity) {
        double pct = opacity;
        // Values in (0,1] are read as fractions, so 0.5 gives 50% and alpha 128, and exactly 1
        // means 100%, not 1%. The result is then clamped, so −5 gives 0 and 150 gives 255.
        if (pct <= 1.0 && pct > 0) {
            pct = pct * 100.0;
        }
        pct = Math.max(0.0, Math.min(100.0, pct));
        return (int) Math.round(pct / 100.0 * 255.0);
    }

    /**
     * 拼文字水印用的颜色字符串：#RRGGBB + 2 位 alpha hex。
     */
    static String toRgbaColor(double opacity) {
        // Alpha is appended as two uppercase hex digits; for example, opacity 100 gives
        // "#808080FF".
        return String.format("#%s%02X", DEFAULT_COLOR_RGB, toOfdAlpha(opacity));
    }

    // ===================== JSON 工具 =====================

    private static double readNumber(JSONObject obj, String key, double defaultValue) {
        Object v = obj.get(key);
        // JSON numbers are used directly and numeric strings such as "45" are parsed. Blank or
        // unparsable strings, and values of any other type, give the default.
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s && StringUtils.hasText(s)) {
            try { return Double.parseDouble(s.trim()); } catch (NumberFormatException ignored) {}
        }
        return defaultValue;
    }

    /**
     * Returns null when both values are blank, which parseConfigValue then treats as "no image
     * URL".
     */
    private static String firstNonBlank(String a, String b) {
        if (StringUtils.hasText(a)) return a;
        if (StringUtils.hasText(b)) return b;
        return null;
    }

    // ===================== 配置模型 =====================

    private static final class WatermarkConfig {
        /**
         * Filled only by parseConfigValue. The same instance is handed out from the cache to every
         * caller, so the code that uses it only reads its fields.
         */
        boolean enabled;
        boolean image;
        boolean tiled;
        String text;
        String imageUrl;
        String position;
        /**
         * Raw configured value, either a percentage or a fraction; it is converted to 0–255 only
         * by toOfdAlpha.
         */
        double opacity;
        int rotate;
        float fontSize;
    }

    private static final class CachedWatermarkConfig {
        /**
         * Absolute wall-clock time in epoch milliseconds; the entry is reused while this is still
         * later than the current time.
         */
        final long expireAt;
        final WatermarkConfig config;

        CachedWatermarkConfig(long expireAt, WatermarkConfig config) {
            this.expireAt = expireAt;
            this.config = config;
        }
    }
}
