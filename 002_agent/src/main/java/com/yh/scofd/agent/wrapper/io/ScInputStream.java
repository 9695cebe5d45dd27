/*
 * Pairs an InputStream with a srcExt string; Lombok supplies the accessors and an all-fields
 * constructor.
 */
package com.yh.scofd.agent.wrapper.io;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.InputStream;

@Data
@AllArgsConstructor
public class ScInputStream {
    InputStream inputStream;
    String srcExt;
}
