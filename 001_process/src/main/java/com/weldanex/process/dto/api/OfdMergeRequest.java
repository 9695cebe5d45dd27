/*
 * Holds the input for an OFD merge: the list of source file URLs and the name of the target file.
 */
package com.weldanex.process.dto.api;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OfdMergeRequest {
    private List<String> sourceFileUrls;
    private String targetFileName;
}
