/*
 * Verifies the electronic seals and signatures in an OFD document locally with the OFDRW library,
 * without calling the conversion service client. doProcess stores the resolved source bytes in
 * params under sourceFileBytes and returns null. buildEmptyResult removes them, opens them with
 * OFDReader and runs an OFDValidator over the document. Every outcome becomes a result map: a
 * completed validation gives valid=true and any exception gives valid=false with its message, so
 * buildEmptyResult does not throw.
 */
package com.weldanex.process.handler.info;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.process.client.ConversionServiceClient;
import com.weldanex.process.handler.AbstractProcessHandler;
import com.weldanex.storage.core.StorageService;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.ofdrw.core.signatures.SigType;
import org.ofdrw.gm.ses.parse.SESVersion;
import org.ofdrw.gm.ses.parse.VersionParser;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.sign.verify.OFDValidator;
import org.ofdrw.sign.verify.container.GBT35275ValidateContainer;
import org.ofdrw.sign.verify.container.SESV1ValidateContainer;
import org.ofdrw.sign.verify.container.SESV4ValidateContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * OFDRW签章验证能力处理器
 * <p>
 * 使用OFDRW开源库验证OFD文档中的电子签章。
 * 与CheckSealHandler（abilityCode = CHECK_SEAL_OES）并存，各自独立。
 * abilityCode = CHECK_SEAL
 * </p>
 *
 * <h3>请求参数</h3>
 * <ul>
 *   <li>sourceFileUrl（文件URL/fileId）、sourceFileId、sourceFileBase64 或 sourceFileBytes（至少提供一个）</li>
 * </ul>
 *
 * <h3>响应格式</h3>
 * <pre>
 * { "valid": true, "message": "签章验证通过" }
 * </pre>
 */
@Component
public class CheckSealOfdrwHandler extends AbstractProcessHandler {

    private static final Logger log = LoggerFactory.getLogger(CheckSealOfdrwHandler.class);

    /** 处理能力编码（与 CHECK_SEAL_OES 并存） */
    public static final String ABILITY_CODE = "CHECK_SEAL";

    public CheckSealOfdrwHandler(ConversionServiceClient client,
                                  StorageService storageService,
                                  RestTemplate processRestTemplate) {
        super(client, storageService, processRestTemplate);
    }

    @Override
    public String getAbilityCode() {
        return ABILITY_CODE;
    }

    @Override
    protected void validateParams(Map<String, Object> params) {
        // Accepts any resolvable source form, unlike the sourceFileUrl-only check in
        // CheckSealHandler.
        if (!hasResolvableSourceFile(params)) {
            throw new BizException(ErrorCode.PARAM_ERROR,
                    "请提供 sourceFileUrl（文件URL/fileId）、sourceFileId、sourceFileBase64 或 sourceFileBytes");
        }
    }

    @Override
    protected byte[] doProcess(Map<String, Object> params, byte[] sourceData) {
        params.put("sourceFileBytes", sourceData); // handle() 已取得源文件（含 Base64、multipart 字节）
        return null;
    }

    @Override
    protected Map<String, Object> buildEmptyResult(Map<String, Object> params) {
        // Depends on doProcess having run first on the same map. A missing entry makes the stream
        // constructor throw inside the try, which ends in valid=false.
        byte[] sourceData = (byte[]) params.remove("sourceFileBytes");
        try (ByteArrayInputStream bis = new ByteArrayInputStream(sourceData);
             OFDReader reader = new OFDReader(bis);
             OFDValidator validator = new OFDValidator(reader)) {
            // OFDValidator 需要签名值的验证容器：Sign 为 GB/T 35275，Seal 为 SES v1 / v4
            validator.setValidator((type, alg, tbs, value) -> (type == SigType.Sign ? new GBT35275ValidateContainer()
                    : VersionParser.parseSES_SignatureVersion(value).getVersion() == SESVersion.v4
                    ? new SESV4ValidateContainer() : new SESV1ValidateContainer()).validate(type, alg, tbs, value));
            // exeValidate returns nothing, so valid=true is reported whenever it completes without
            // throwing.
            validator.exeValidate();
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("valid", true);
            result.put("message", "签章验证通过");
            return result;
        } catch (Exception e) {
            // The resources are closed in reverse order before this block runs. The failure is
            // logged at warn level and reported in the message rather than rethrown.
            log.warn("OFDRW检验签章失败: {}", e.getMessage());
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("valid", false);
            result.put("message", "签章验证失败: " + e.getMessage());
            return result;
        }
    }
}
