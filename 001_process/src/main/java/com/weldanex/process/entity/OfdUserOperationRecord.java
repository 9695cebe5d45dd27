/*
 * MyBatis-Plus entity for ofd_user_operation_record: one use of an OFD ability by a user, with the
 * files involved, a result summary, the raw response data, the outcome and the duration.
 */
package com.weldanex.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDateTime;

/**
 * OFD 原子能力用户操作记录实体
 */
@TableName("ofd_user_operation_record")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OfdUserOperationRecord {

    /**
     * INPUT means MyBatis-Plus writes whatever recordId the caller set, so it must be filled in
     * before insert. The database does not generate it.
     */
    @TableId(value = "record_id", type = IdType.INPUT)
    private String recordId;

    @TableField("user_id")
    private String userId;

    @TableField("user_account")
    private String userAccount;

    /** {@link com.weldanex.process.domain.OfdUserOperationCategory} 名称 */
    @TableField("operation_category")
    private String operationCategory;

    @TableField("ability_code")
    private String abilityCode;

    /**
     * fileNames is a single column, so several names have to be packed into one string.
     */
    @TableField("file_names")
    private String fileNames;

    @TableField("result_summary")
    private String resultSummary;

    @TableField("response_data")
    private String responseData;

    /** SUCCESS / FAIL */
    @TableField("status")
    private String status;

    @TableField("error_message")
    private String errorMessage;

    @TableField("duration_ms")
    private Long durationMs;

    @TableField("create_time")
    private LocalDateTime createTime;
}
